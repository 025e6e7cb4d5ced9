/*
 * Resolves a scanned series barcode against a nomenclature that is already known and routes the
 * result on the picking screen. A found series is checked against the nomenclature, a task line
 * for it is chosen, and the series is matched against that line's available series. The outcome is
 * either selectOrCreateSeriesLine or resolveSeriesChoice with a reason text. Every path clears
 * loading first, and each rejection returns at once, so only one routing call runs per response.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import app.scan.input.SeriesEntry
import app.scan.input.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NomenclatureSeriesCallback(
    private val activity: PickingItemsActivity,
    private val dto: NomenclatureDto,
    private val barcode: String
) : Callback<SeriesDto> {
    override fun onFailure(call: Call<SeriesDto>, throwable: Throwable) {
        activity.setLoading(false)
        activity.showMessage(errorMessage(activity, throwable))
    }

    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val series = response.body()
        // For example, a 404 reply, or a 200 reply whose seriesGuid is empty, skips this block and
        // ends in the not-found choice at the bottom.
        if (response.isSuccessful && series != null && series.seriesGuid.isNotEmpty()) {
            // A series that belongs to another nomenclature is rejected. An empty nomenclatureGuid
            // on the series skips this check.
            if (series.nomenclatureGuid.isNotEmpty() &&
                !activity.matchesCode(series.nomenclatureGuid, dto.nomenclatureGuid)
            ) {
                // No scanned series is passed on here, since it belongs to another nomenclature;
                // only the task's own series can be offered.
                activity.resolveSeriesChoice(
                    dto.nomenclatureGuid,
                    dto.characteristicGuid,
                    activity.getString(R.string.picking_series_not_in_task),
                    null
                )
                return
            }
            // A line with an empty characteristic matches any characteristic.
            val matchingLines = activity.lines.filter { line ->
                activity.matchesCode(line.dto.nomenclatureGuid, dto.nomenclatureGuid) &&
                    (line.dto.characteristicGuid.isEmpty() ||
                        activity.matchesCode(line.dto.characteristicGuid, dto.characteristicGuid))
            }
            // Prefer a line that still has quantity left to pick.
            val line = matchingLines.firstOrNull { item ->
                item.picked < item.myMax()
            } ?: matchingLines.firstOrNull() ?: run {
                // Reached only when no task line has this nomenclature with a fitting
                // characteristic. The message names the nomenclature, not the barcode.
                activity.showMessage(activity.getString(R.string.picking_item_not_found, dto.nomenclatureName))
                return
            }
            // Matches by guid first, then by series number ignoring case. Empty numbers never
            // match.
            val expected = line.dto.availableSeries.firstOrNull { expectedSeries ->
                activity.matchesCode(expectedSeries.seriesGuid, series.seriesGuid)
            } ?: line.dto.availableSeries.firstOrNull { expectedSeries ->
                expectedSeries.seriesNumber.isNotEmpty() &&
                    expectedSeries.seriesNumber.equals(series.seriesNumber, ignoreCase = true)
            }
            // When the line lists no available series, any found series is accepted. Only a
            // non-empty list that lacks it sends the user to choose, passing the scanned series
            // along.
            if (expected == null && line.dto.availableSeries.isNotEmpty()) {
                // Unlike the other-nomenclature case, the scanned series goes along as a
                // SeriesEntry with its guid, number and expiration.
                activity.resolveSeriesChoice(
                    dto.nomenclatureGuid,
                    dto.characteristicGuid,
                    activity.getString(R.string.picking_series_not_in_task),
                    SeriesEntry(series.seriesGuid, series.seriesNumber, series.seriesExpiration)
                )
                return
            }
            // The task's own series entry takes precedence over the server's copy.
            activity.selectOrCreateSeriesLine(line, expected ?: series)
            // The line chosen above receives the series. For example, among matching lines with 5
            // of 5 and 2 of 4 picked (against myMax()), the second is used; with both full, the
            // first is used.
            return
        }
        // An error status, a null body or a blank seriesGuid all end here, with the barcode shown
        // in the message.
        activity.resolveSeriesChoice(
            dto.nomenclatureGuid,
            dto.characteristicGuid,
            activity.getString(R.string.picking_series_not_found, barcode),
            null
        )
    }
}
