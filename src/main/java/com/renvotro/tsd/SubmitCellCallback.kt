/*
 * Turns the server reply to a cell save or delete into user feedback and follow-up calls. On
 * success it toasts the message and cell name, passes saved responses to onSaved, calls onOk, and
 * reloads with navigation kept when reload is set. On any other outcome it shows an error toast
 * instead.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.SaveCellResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

    // Success is status "saved" or "deleted".
    // afterSubmit() runs on both success and failure.
    class SubmitCellCallback(
        private val activity: TopologyActivity,
        private val afterSubmit: () -> Unit,
        private val onSaved: (SaveCellResponse) -> Unit,
        private val onOk: () -> Unit,
        private val reload: Boolean
    ) : Callback<SaveCellResponse> {
        override fun onResponse(
            c: Call<SaveCellResponse>,
            r: Response<SaveCellResponse>
        ) {
            val body = r.body()
            val status = body?.status
            if (r.isSuccessful && (status == "saved" || status == "deleted")) {
                val message =
                    if (status == "deleted") R.string.cell_deleted_message else R.string.saved_message
                Toast.makeText(
                    activity,
                    activity.getString(message) + ": " + r.body()!!.cellName,
                    Toast.LENGTH_SHORT
                ).show()
                // Only a save hands the body to onSaved. A delete skips it, so onSaved never
                // receives a deleted cell.
                if (status == "saved") {
                    onSaved(r.body()!!)
                }
                onOk()
                // The reload is requested only after onSaved and onOk have both been called.
                if (reload) {
                    activity.reload(preserveNav = true)
                }
            } else {
                // The error text falls back from the error body, to the body's toString, to the
                // HTTP code. A 2xx reply with an unknown status has no error body, so it shows the
                // body's toString.
                Toast.makeText(
                    activity,
                    r.errorBody()?.string()
                        ?: r.body()?.toString()
                        ?: r.code().toString(),
                    Toast.LENGTH_LONG
                ).show()
            }
            afterSubmit()
        }

        override fun onFailure(c: Call<SaveCellResponse>, t: Throwable) {
            Toast.makeText(activity, t.message ?: "error", Toast.LENGTH_LONG).show()
            afterSubmit()
        }
    }
