/*
 * Handles the server's answer to a reel install on the feeder screen. Both paths first clear
 * requestInFlight and dialog. Failures signal scan feedback, toast the message and show the
 * scan-reel hint. Success toasts the installed reel and clears transient state.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.scan.input.DialogUtils
import com.renvotro.tsd.net.FeederInstallResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of installing a reel: success goes back to feeder selection and reloads the list; a
 * failure keeps the feeder selected for another reel.
 */
class FeederInstallSendInstall(private val activity: FeederInstallActivity) : Callback<FeederInstallResponse> {
    override fun onResponse(call: Call<FeederInstallResponse>, response: Response<FeederInstallResponse>) {
        // Cleared before any branch, so the screen accepts the next request whatever the outcome.
        activity.requestInFlight = false
        activity.dialog = null
        val body = response.body()
        // A 2xx with no body counts as a failure, since the message needs the body's fields.
        if (!response.isSuccessful || body == null) {
            // errorBody is null for a 2xx, so the empty-body case passes null on to
            // serverErrorMessage.
            val error = response.errorBody()?.string()
            // On failure the feeder stays selected in WAIT_REEL, so another reel can be
            // scanned straight away.
            activity.signalScanFeedback()
            Toast.makeText(activity, DialogUtils.serverErrorMessage(activity, error), Toast.LENGTH_LONG).show()
            activity.showInfoState(activity.getString(R.string.feeder_hint_scan_coil))
            activity.updateView()
            return
        }
        // coilLabel builds the reel text from name, series number and expiration; both success
        // messages embed it.
        val installed = activity.coilLabel(body.nomenclatureName, body.seriesNumber, body.seriesExpiration)
        // replaced picks the replace message over the install message.
        Toast.makeText(activity, if (body.replaced) activity.getString(R.string.feeder_ui_replaced_success, installed) else activity.getString(R.string.feeder_ui_install_success, installed), Toast.LENGTH_LONG).show()
        // A successful install returns to feeder selection and reloads the list, so the
        // list shows the new reel.
        activity.clearTransientState()
    }
    /**
     * Same as the HTTP error branch, but with the exception's message instead of the error body.
     */
    override fun onFailure(call: Call<FeederInstallResponse>, t: Throwable) {
        activity.requestInFlight = false
        activity.dialog = null
        activity.signalScanFeedback()
        Toast.makeText(activity, DialogUtils.errorMessage(activity, t), Toast.LENGTH_LONG).show()
        activity.showInfoState(activity.getString(R.string.feeder_hint_scan_coil))
        activity.updateView()
    }
}
