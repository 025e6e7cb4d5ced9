/*
 * Checks a scanned cell before loading its contents. The cell must exist, belong to the warehouse
 * stored in the activity's prefs and have an addressMode other than "none". Only then does it
 * start a second request for the cell's balances, and LoadBalancesCallback applies that result to
 * the activity.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.CellDto
import util.StringUtils as StringOps
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveCellCallback(
    private val activity: CellInventoryActivity,
) : Callback<CellDto> {
    override fun onResponse(call: Call<CellDto>, response: Response<CellDto>) {
        activity.setLoading(false)
        val cell = response.body()
        // A successful body with a blank cellGuid counts as not found, the same as an HTTP error.
        if (!response.isSuccessful || cell == null || cell.cellGuid.isEmpty()) {
            activity.showMessage(activity.getString(R.string.cell_transfer_cell_not_found))
        } else if (!StringOps.eq(cell.warehouseGuid, activity.prefs.warehouseGuid)) {
            activity.showMessage(activity.getString(R.string.cell_wrong_warehouse, cell.warehouseName))
        } else if (cell.addressMode == "none") {
            activity.showMessage(activity.getString(R.string.cell_transfer_not_addressed))
        } else {
            // Loading is switched back on because the first response already cleared it;
            // LoadBalancesCallback clears it again.
            activity.setLoading(true)
            activity.apiClient.createService()
                .getCellBalances(activity.prefs.getDecryptedPref("user_token"), cell.cellGuid)
                .enqueue(LoadBalancesCallback(activity, cell))
        }
    }

    override fun onFailure(call: Call<CellDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
