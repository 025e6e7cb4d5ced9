/*
 * Handles the server's answer to a placement submission as a Retrofit callback that drives
 * PlacementItemsActivity directly. On success it clears the lines and their cache and reports the
 * order number and status, both as a long toast and as the warning state. It then relabels the
 * submit button with the platform OK text and gives it a new click listener. An unsuccessful
 * response or a transport failure resets submitting and shows an error state built by DialogUtils.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import com.renvotro.tsd.net.OperationResponse
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.BadgeCounter

class DoSubmitCallback(private val activity: PlacementItemsActivity) :
    Callback<OperationResponse> {
    override fun onResponse(
        call: Call<OperationResponse>,
        response: Response<OperationResponse>,
    ) {
        // The button spinner is stopped before branching, so it stops whichever outcome follows.
        activity.setButtonLoading(activity.binding.submitButton, false)
        val body = response.body()
        // A successful status with a null body is treated as an error and falls through to the
        // error branch.
        if (response.isSuccessful && null != body) {
            BadgeCounter.invalidateTab(activity, 1)
            activity.clearLinesCache()
            Toast.makeText(
                activity,
                activity.getString(
                    R.string.placement_submitted,
                    body.orderNumber,
                    body.status,
                ),
                Toast.LENGTH_LONG,
            ).show()
            // After an accepted submission the list is emptied and redrawn, so no submitted lines
            // stay visible.
            activity.lines.clear()
            activity.refreshFilteredList()
            activity.clearLinesCache()
            activity.showWarningState(
                activity.getString(
                    R.string.placement_submitted,
                    body.orderNumber,
                    body.status,
                ),
            )
            activity.resetSubmitting()
            activity.binding.submitButton.text = activity.getString(android.R.string.ok)
            activity.binding.submitButton.setOnClickListener(
                PlacementItemsClickListener(
                    activity, 2,
                ),
            )
            return
        }
        activity.resetSubmitting()
        activity.showErrorState(
            DialogUtils.serverErrorMessage(
                activity,
                response.errorBody()?.string(),
            ),
        )
    }

    override fun onFailure(
        call: Call<OperationResponse>,
        t: Throwable,
    ) {
        activity.setButtonLoading(activity.binding.submitButton, false)
        activity.setLoading(false)
        activity.resetSubmitting()
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
    }

    companion object {
        /**
         * Finishes the activity whatever view is passed, including null.
         */
        @JvmStatic
        fun finishOnClick(activity: PlacementItemsActivity, view: View?) {
            activity.finish()
        }
    }
}
