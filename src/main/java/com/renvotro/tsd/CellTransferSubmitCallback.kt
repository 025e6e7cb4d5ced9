/*
 * Handles the reply to creating the transfer. Both paths first clear the button's and the screen's
 * loading, so processBarcode accepts scans again. On success it stores the returned number, drops
 * the chosen lines and shows the DONE step. On failure it shows the error and keeps the current
 * step and selection.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.OperationResponse
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CellTransferSubmitCallback(
    val activity: CellTransferActivity
) : Callback<OperationResponse> {
    override fun onResponse(
        call: Call<OperationResponse>, response: Response<OperationResponse>
    ) {
        activity.setButtonLoading(activity.binding.btnAction, false)
        activity.setLoading(false)
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            activity.showErrorState(
                serverErrorMessage(activity, response.errorBody()?.string())
            )
            return
        }
        // Positions, balances and both cells stay until resetToCellSelection runs; only the chosen
        // lines are cleared here.
        activity.transferNumber = body.transferNumber
        activity.selectedLines.clear()
        activity.state = CellTransferActivity.State.DONE
        activity.render()
        // Shown after render, which has already put the same number into the DONE summary.
        activity.showWarningState(
            activity.getString(R.string.cell_transfer_success, body.transferNumber)
        )
    }

    override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
        activity.setButtonLoading(activity.binding.btnAction, false)
        activity.setLoading(false)
        activity.showErrorState(errorMessage(activity, t))
    }
}
