/*
 * Handles the reply to saving the progress of one picking line. An error reply branches on the
 * server's error code: a completed order finishes the picking, a busy server gets one delayed
 * retry, a task taken by another user goes to handleTakenByOther, and any other code shows the
 * server message. A successful reply clears the line's dirty flag. When the status contains the
 * completion word, it runs the completion steps once and then refreshes the confirm button.
 */
package com.renvotro.tsd

import android.view.View
import com.renvotro.tsd.net.OperationResponse
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.BadgeCounter.invalidateTab

class PickingSaveLineProgressCallback(
    private val activity: PickingItemsActivity,
    private val allowRetry: Boolean,
    private val line: PickingItemsActivity.PickingLine,
    private val replacedGuid: String
) : Callback<OperationResponse> {
    override fun onFailure(call: Call<OperationResponse>, throwable: Throwable) {
        // A network failure shows the error but leaves line.dirty set, and no retry is scheduled.
        activity.showErrorState(errorMessage(activity, throwable))
    }

    override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
        if (!response.isSuccessful) {
            val bodyText = response.errorBody()?.string()
            when (activity.extractError(bodyText)) {
                "picking_already_completed" -> {
                    // The argument is true unless printPending was already set by an earlier
                    // completion.
                    activity.finishPicking(!activity.printPending)
                    return
                }
                "picking_busy" -> {
                    // A busy reply is retried once after 2000 ms. The retry passes allowRetry =
                    // false, so a second busy reply shows the error instead of looping.
                    if (allowRetry) {
                        // The delayed runnable receives the same line and replacedGuid as this
                        // save.
                        activity.handler.postDelayed(ActivityTaskRunnable(activity, line, replacedGuid), 2000)
                    } else {
                        activity.showErrorState(serverErrorMessage(activity, bodyText))
                    }
                    return
                }
                "task_assigned_to_other" -> {
                    activity.handleTakenByOther()
                    return
                }
            }
            // Any other error code, or none, gets the generic server message.
            activity.showErrorState(serverErrorMessage(activity, bodyText))
        } else {
            // Cleared before the status check, so later polls may overwrite this line's picked
            // value again.
            line.dirty = false
            val responseBody = response.body()
            // Spaces are removed and the text is lowercased before matching, e.g. "Выполнено "
            // becomes "выполнено".
            val status = responseBody?.status.orEmpty().replace(" ", "").lowercase()
            // Any status that contains the word matches, not only an exact one, because contains
            // is used and not equals.
            if (status.contains("выполнено", false)) {
                // printPending keeps the completion steps from running twice when several saves
                // report completion.
                if (!activity.printPending) {
                    activity.printPending = true
                    activity.finished = true
                    invalidateTab(activity, 2)
                    activity.savePickingCache()
                    // On this path the cache is saved once, before the lines are cleared; the
                    // submit path saves again afterwards.
                    activity.lines.clear()
                    activity.applyFilter()
                    activity.binding.hintView.visibility = View.GONE
                    // The order number falls back to orderTitle when responseBody?.orderNumber is
                    // null.
                    activity.showInfo(activity.getString(R.string.picking_submitted, responseBody?.orderNumber ?: activity.orderTitle, responseBody?.status.orEmpty()))
                    activity.binding.confirmButton.text = activity.getString(R.string.picking_done)
                    activity.binding.confirmButton.isEnabled = true
                    activity.handleFinishChoice(responseBody?.askPlaces, responseBody?.askPlacesReason)
                }
            }
            // Runs after every successful save, whether or not the order completed.
            activity.updateConfirmButton()
        }
    }
}
