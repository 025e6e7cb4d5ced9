/*
 * Handles the reply to the cell inventory submission. Both paths first stop the confirm button
 * spinner and clear loading. Success invalidates badge tab 3, resets the counted lines and error,
 * switches to DONE and shows the returned inventory number. Any other outcome goes to
 * showErrorState.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.OperationResponse
import app.prefs.BadgeCounter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

class SubmitCallback(
    private val activity: CellInventoryActivity
) : Callback<OperationResponse>
{
    override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
        activity.setButtonLoading(activity.binding.confirmButton, false)
        activity.setLoading(false)
        val body = response.body()
        // A success status with an empty body goes to the error branch, where errorBody() may be
        // null and detail is then null.
        if (response.isSuccessful && body != null) {
            BadgeCounter.invalidateTab(activity, 3)
            // The lines, error and state are reset before renderState, so the DONE screen is drawn
            // from the cleared data.
            activity.countedLines.clear()
            activity.lastError = null
            activity.state = CellInventoryActivity.State.DONE
            activity.renderState()
            activity.showMessage(activity.getString(R.string.cell_inventory_success, body.inventoryNumber))
        } else {
            val detail = response.errorBody()?.string()
            activity.showErrorState(DialogUtils.serverErrorMessage(activity, detail))
        }
    }

    override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
        activity.setButtonLoading(activity.binding.confirmButton, false)
        activity.setLoading(false)
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
    }
}
