/*
 * Resolves a series code entered inside an open dialog for an already chosen position. On success
 * it closes the current dialog and opens the quantity dialog for the found series, starting at
 * 0.0. On failure the dialog stays open and a message names the code.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveSeriesInDialogCallback(
    private val activity: CellInventoryActivity,
    private val code: String,
    private val pos: CellInventoryActivity.CountPosition,
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val s = response.body()
        if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
            // The current dialog is dismissed first so only one dialog is on screen; if dialog is
            // null, nothing is dismissed.
            activity.dialog?.dismiss()
            activity.showQtyDialog(pos, s.seriesGuid, CellInventoryActivity.seriesLabelOf(s), 0.0, null)
        } else {
            activity.showMessage(activity.getString(R.string.cell_inventory_series_not_found, code))
        }
    }

    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
