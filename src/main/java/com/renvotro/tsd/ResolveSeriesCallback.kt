/*
 * Fills in one placement line's series fields from a series lookup, then applies the cell and
 * refreshes, saves and totals the lines. A missing response or an empty series guid shows a
 * not-found toast with the barcode. A series tied to a different nomenclature is ignored without
 * any message.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveSeriesCallback(
    private val activity: PlacementItemsActivity,
    private val line: PlacementItemsActivity.PlacementLine,
    private val barcode: String,
) : Callback<SeriesDto> {
    override fun onResponse(
        call: Call<SeriesDto>,
        response: Response<SeriesDto>,
    ) {
        activity.setLoading(false)
        val series = response.body()
        if (!response.isSuccessful || null == series || series.seriesGuid.isEmpty()) {
            activity.showToast("Серия не найдена: $barcode")
            return
        }
        if (series.nomenclatureGuid.isNotEmpty() && series.nomenclatureGuid != line.dto.nomenclatureGuid) {
            return
        }
        line.seriesGuid = series.seriesGuid
        line.seriesNumber = series.seriesNumber
        line.seriesExpiration = series.seriesExpiration
        activity.applyCellToLine(line)
        activity.refreshFilteredList()
        activity.saveLines()
        activity.updateTotals()
        if (null != activity.seriesDialog) {
            activity.seriesDialog!!.dismiss()
        }
        // The quantity prompt uses the line's current index and is skipped if the line is no
        // longer in the list.
        val indexOf = activity.lines.indexOf(line)
        if (indexOf >= 0) {
            val seriesInstance = line.dto.seriesInstance
            val seriesRequired = line.dto.seriesNumberRequired
            val askQuantity = activity.prefs.isAskQtyAfterScan
            // seriesInstance true never asks; false follows the preference; null follows it only
            // when no series number is required, so with the preference on and
            // seriesNumberRequired true there is no prompt.
            val askQty =
                when (seriesInstance) {
                    null -> askQuantity && !seriesRequired
                    true -> false
                    false -> askQuantity
                }
            if (askQty) {
                activity.promptQuantity(indexOf)
            }
        }
        if (activity.cellScanRequired) {
            activity.showInfoState("Отсканируйте товар")
        }
    }

    override fun onFailure(
        call: Call<SeriesDto>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
