/*
 * Handles the server reply to placing a pending pack in a cell by updating the placement screen's
 * shared state. On success it empties the pack items and pending box, refreshes the list, totals
 * and saved lines, then confirms with the cell name. Any failure shows an error and signals scan
 * feedback.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.OperationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.scan.input.DialogUtils

class SubmitPackPlacementCallback(private val activity: PlacementItemsActivity) : Callback<OperationResponse?> {
    override fun onResponse(call: Call<OperationResponse?>, response: Response<OperationResponse?>) {
        // Cleared here and in onFailure, so every reply ends the loading state.
        activity.loading = false
        if (response.isSuccessful) {
            activity.packItems.clear()
            activity.pendingPackBox = ""
            activity.refreshFilteredList()
            activity.binding.listView.invalidateViews()
            activity.updateTotals()
            activity.saveLines()
            activity.showWarningState(activity.getString(R.string.pack_placed_ok, activity.cellName))
            return
        }
        // Conflict with the server state: drop the pending pack and reload the order
        if (response.code() == 409) {
            activity.packItems.clear()
            activity.pendingPackBox = ""
            activity.loadOrder()
        }
        // Also runs after a 409, so a conflict both reloads the order and shows the server's
        // message.
        activity.showErrorState(DialogUtils.serverErrorMessage(activity, if (response.errorBody() != null) response.errorBody()!!.string() else null))
        activity.signalScanFeedback()
    }

    override fun onFailure(call: Call<OperationResponse?>, t: Throwable) {
        activity.loading = false
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
        activity.signalScanFeedback()
    }
}
