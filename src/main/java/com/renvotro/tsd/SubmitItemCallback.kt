/*
 * Handles the reply after goods are added to a box; qty is used only in the confirmation message.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter
import app.scan.input.DialogUtils
import com.renvotro.tsd.net.PackingListResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubmitItemCallback(
    private val activity: PackingListActivity,
    private val qty: Double
) : Callback<PackingListResponse> {
    override fun onResponse(call: Call<PackingListResponse>, response: Response<PackingListResponse>) {
        activity.setLoading(false)
        // An error reply shows the server's error body and reloads nothing.
        if (!response.isSuccessful) {
            activity.showToast(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())); return
        }
        activity.showToast(activity.getString(R.string.packing_item_added, qty))
        BadgeCounter.invalidateTab(activity, 2)
        // Both lists are requested again, so the box-items screen shows the new remaining
        // quantities.
        activity.loadPackingList()
        activity.loadOrderItems()
    }
    override fun onFailure(call: Call<PackingListResponse>, t: Throwable) {
        activity.setLoading(false); activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
