/*
 * Handles the server reply to a room save. On success it shows a toast with the room name and
 * reloads the topology without keeping navigation. On any other outcome it shows an error toast.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.SaveRoomResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

    class RoomSaveCallback(
        private val activity: TopologyActivity
    ) : Callback<SaveRoomResponse> {
        override fun onResponse(
            c: Call<SaveRoomResponse>,
            r: Response<SaveRoomResponse>
        ) {
            // Success needs both an HTTP 2xx code and a body status of exactly "saved". Any other
            // status goes to the error branch, even on a 2xx reply.
            if (r.isSuccessful && r.body()?.status == "saved") {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.saved_message) + ": " + r.body()!!.roomName,
                    Toast.LENGTH_SHORT
                ).show()
                activity.reload(preserveNav = false)
            } else {
                // Prefers the raw error body text and falls back to the bare HTTP code, so a 200
                // reply whose status is not "saved" shows "200".
                val text = r.errorBody()?.string() ?: r.code().toString()
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(
            c: Call<SaveRoomResponse>,
            t: Throwable
        ) {
            Toast.makeText(activity, t.message ?: "error", Toast.LENGTH_LONG).show()
        }
    }
