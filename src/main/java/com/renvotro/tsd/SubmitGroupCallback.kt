/*
 * Handles the server reply to a group save or delete. Success calls onOk and, when reload is set,
 * reloads with navigation kept. Failures show one long toast chosen from the HTTP code or the
 * server's error text.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.SaveGroupResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

    // Success is status "saved" or "deleted".
    class SubmitGroupCallback(
        private val activity: TopologyActivity,
        private val onOk: () -> Unit,
        private val reload: Boolean
    ) : Callback<SaveGroupResponse> {
        override fun onResponse(
            c: Call<SaveGroupResponse>,
            r: Response<SaveGroupResponse>
        ) {
            val body = r.body()
            val status = body?.status
            if (r.isSuccessful && (status == "saved" || status == "deleted")) {
                // Unlike the cell callback, success shows no toast here. Any feedback is left to
                // onOk and the reload.
                onOk()
                if (reload) {
                    activity.reload(preserveNav = true)
                }
            } else {
                // Reading the error body can throw. Any exception becomes an empty string, so the
                // message falls through to the HTTP code.
                val serverMessage = try {
                    r.errorBody()?.string().orEmpty()
                } catch (e: Exception) {
                    ""
                }
                // 409 and 404 get fixed localized texts that take priority over any server text.
                // For example, a 500 reply with an empty body shows "500".
                val message = when {
                    r.code() == 409 -> activity.getString(R.string.group_conflict_error)
                    r.code() == 404 -> activity.getString(R.string.error_404_long)
                    serverMessage.isNotEmpty() -> serverMessage
                    else -> r.code().toString()
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(c: Call<SaveGroupResponse>, t: Throwable) {
            Toast.makeText(activity, t.message ?: "error", Toast.LENGTH_LONG).show()
        }
    }
