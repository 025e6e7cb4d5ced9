/*
 * Handles the reply to posting a finished picking task. A successful reply marks the order
 * finished, refreshes a badge, saves the cache both before and after clearing the lines, shows the
 * order number and status, and turns the confirm button into a done button before
 * handleFinishChoice runs. An error reply calls onSubmitFailed and then branches on the error code
 * the server returned.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import com.renvotro.tsd.net.OperationResponse
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.BadgeCounter.invalidateTab

/**
 * Both outcomes clear blocked and the button spinner first, so the confirm button is usable again.
 */
class PickingItemsSubmitCallback(private val activity: PickingItemsActivity) : Callback<OperationResponse> {
    override fun onFailure(call: Call<OperationResponse>, throwable: Throwable) {
        activity.blocked = false
        activity.setButtonLoading(activity.binding.confirmButton, false)
        activity.setLoading(false)
        // A failure leaves the lines and the cache untouched, so the same submit can be sent
        // again.
        activity.showErrorState(errorMessage(activity, throwable))
    }

    override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
        activity.blocked = false
        activity.setButtonLoading(activity.binding.confirmButton, false)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // printPending is set before the first savePickingCache call.
            activity.printPending = true
            invalidateTab(activity, 2)
            activity.savePickingCache()
            Toast.makeText(
                activity,
                activity.getString(R.string.picking_submitted, body.orderNumber, body.status),
                Toast.LENGTH_LONG
            ).show()
            // The lines are cleared after the first cache save, and the cache is saved again once
            // they are empty.
            activity.lines.clear()
            activity.applyFilter()
            activity.binding.hintView.visibility = View.GONE
            activity.savePickingCache()
            activity.showInfo(activity.getString(R.string.picking_submitted, body.orderNumber, body.status))
            activity.binding.confirmButton.text = activity.getString(R.string.picking_done)
            // The button stays enabled with the done text, and finished is set only after the
            // lines have been cleared.
            activity.binding.confirmButton.isEnabled = true
            activity.finished = true
            activity.handleFinishChoice(body.askPlaces, body.askPlacesReason)
        } else {
            // Runs for every unsuccessful reply, including completed and reassigned ones, before
            // the error code is examined.
            activity.onSubmitFailed()
            // The error body can be read only once, so its text is kept for both extractError and
            // the message.
            val bodyText = response.errorBody()?.string()
            // extractError reads the error code from the saved body text. finishPicking receives
            // !printPending, which is true here unless an earlier completion already set
            // printPending.
            when (activity.extractError(bodyText)) {
                "picking_already_completed" -> activity.finishPicking(!activity.printPending)
                "task_assigned_to_other" -> activity.handleTakenByOther()
                else -> activity.showErrorState(serverErrorMessage(activity, bodyText))
            }
        }
    }
}
