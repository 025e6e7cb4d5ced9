/*
 * Handles the DL preorder response for PickingPlacesActivity. It clears sendingDlPreorder on every
 * outcome. On success it toasts the track number, adding the barcode when one is returned, and
 * reloads the places. On failure it reads error, error_text and track_number from a JSON error
 * body, chooses the most specific message, toasts it and signals scan feedback.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.DlPreorderResponse
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

class PickingPlacesActivitySendDlPreorderCallback(private val activity: PickingPlacesActivity) : Callback<DlPreorderResponse> {
    override fun onResponse(call: Call<DlPreorderResponse>, response: Response<DlPreorderResponse>) {
        activity.sendingDlPreorder = false
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // The barcode is added to the success message only when non-empty.
            val msg = if (body.barcode.isNotEmpty())
                activity.getString(R.string.dl_preorder_success_with_barcode, body.trackNumber, body.barcode)
            else
                activity.getString(R.string.dl_preorder_success, body.trackNumber)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            activity.loadPlaces()
        } else {
            // A missing error body becomes an empty string, so JSON parsing fails and every field
            // stays empty.
            val raw = response.errorBody()?.string().orEmpty()
            var code = ""
            var text = ""
            var track = ""
            try {
                val json = JSONObject(raw)
                code = json.optString("error", "")
                text = json.optString("error_text", "")
                track = json.optString("track_number", "")
            } catch (_: Exception) {
                // Тялото не е JSON — полетата остават празни.
            }
            // An apply_failed error with a track number gets its own message; its detail is
            // error_text, or the raw body when that text is empty.
            val msg = if (code == "apply_failed" && track.isNotEmpty()) {
                activity.getString(
                    R.string.dl_preorder_apply_failed,
                    track,
                    text.ifEmpty { raw }
                )
            } else {
                // Joins the non-empty parts, e.g. code "busy" with empty text gives "busy", and
                // both present give "busy: text".
                val detail = listOf(code, text).filter { it.isNotEmpty() }.joinToString(": ")
                if (detail.isEmpty()) {
                    activity.getString(R.string.err_server_unknown)
                } else {
                    // mapErrorDetail returns a string resource and its argument when it recognises
                    // the detail; otherwise the generic server error shows the raw detail.
                    val mapped = DialogUtils.mapErrorDetail(detail)
                    if (mapped != null) {
                        activity.getString(mapped.first, mapped.second)
                    } else {
                        activity.getString(R.string.err_server, detail)
                    }
                }
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            activity.signalScanFeedback()
            // Runs for apply_failed even when no track number came back.
            if (code == "apply_failed") {
                // Състоянието на сървъра може да се е променило — презареждане на местата.
                activity.loadPlaces()
            }
        }
    }

    override fun onFailure(call: Call<DlPreorderResponse>, t: Throwable) {
        activity.sendingDlPreorder = false
        val msg = DialogUtils.errorMessage(activity, t)
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        // Network failures end with a toast and scan feedback but no reload.
        activity.signalScanFeedback()
    }
}
