/*
 * Handles the result of the user-list request used as the connection test. The settings buttons
 * come back first. Then a 2xx shows an inline OK, a 401 reports an expired session, and anything
 * else reports an error and restores the previous URL.
 */
package com.renvotro.tsd

import app.scan.input.errorMessage
import com.renvotro.tsd.net.TsdUser
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of the connection test of ConnectionSettingsActivity. The typed URL was stored before the
 * test; it is put back to [previousUrl] on a non-401 HTTP error or a failure.
 */
class ConnectionTestCallback(
    private val activity: ConnectionSettingsActivity,
    private val previousUrl: String
) : Callback<List<TsdUser>> {

    override fun onResponse(call: Call<List<TsdUser>>, response: Response<List<TsdUser>>) {
        // enableButtons also hides statusView, so it has to run before the result message
        // is shown.
        activity.enableButtons()
        when {
            response.isSuccessful -> {
                activity.binding.statusView.showInlineMessage(2, activity.getString(R.string.conn_settings_ok))
            }
            // A 401 keeps the typed URL: the server answered, and only the session is reported as
            // expired.
            response.code() == 401 -> {
                activity.showStatus(activity.getString(R.string.conn_settings_session_expired))
            }
            else -> {
                // The status carries the code, for example "HTTP 500", formatted into
                // conn_settings_error.
                activity.showStatus(activity.getString(R.string.conn_settings_error, "HTTP ${response.code()}"))
                activity.prefs.serverUrl = previousUrl
            }
        }
    }

    /**
     * A transport failure is handled like the HTTP error branch, using the exception's message
     * instead of a code.
     */
    override fun onFailure(call: Call<List<TsdUser>>, t: Throwable) {
        activity.enableButtons()
        activity.showStatus(activity.getString(R.string.conn_settings_error, errorMessage(activity, t)))
        // The URL is restored last, after the buttons and status are updated.
        activity.prefs.serverUrl = previousUrl
    }
}
