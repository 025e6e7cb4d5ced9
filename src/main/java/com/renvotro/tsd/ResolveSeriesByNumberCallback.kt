/*
 * Handles a series lookup made for a known nomenclature: a reply with a series GUID is accepted
 * when the series names no nomenclature or the same one, which closes the series dialog and opens
 * the quantity dialog.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveSeriesByNumberCallback(
    private val activity: PackingListActivity,
    private val dto: NomenclatureDto
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val series = response.body()
        if (!response.isSuccessful || series == null || series.seriesGuid.isEmpty() ||
            (series.nomenclatureGuid.isNotEmpty() && series.nomenclatureGuid != dto.nomenclatureGuid)
        ) {
            // A rejected reply and a failed request both reopen the series input dialog, so the
            // operator can try again.
            activity.showToast(activity.getString(R.string.packing_series_not_found))
            activity.showSeriesInputDialog(dto); return
        }
        activity.dialog?.dismiss()
        activity.showQuantityDialog(dto, series.seriesGuid, series.seriesNumber, series.seriesExpiration)
    }
    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
        activity.showSeriesInputDialog(dto)
    }
}
