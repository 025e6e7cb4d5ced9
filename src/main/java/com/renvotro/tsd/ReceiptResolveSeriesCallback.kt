/*
 * Retrofit callback for resolving a series for one receipt line. After loading stops, a failed,
 * empty or GUID-less reply ends with a not-found toast and no change. Otherwise the series number
 * and expiration are written into the activity's inputs. For lines needing neither a number nor an
 * expiration, the series is also applied to the line at once.
 */
package com.renvotro.tsd

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.renvotro.tsd.net.SeriesDto
import app.scan.input.DialogUtils

/**
 * Callback for resolving a series for a line: fills the series inputs and applies the series
 * directly when the line requires neither a number nor an expiration.
 */
internal class ReceiptResolveSeriesCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val dto = response.body()
        // The early return leaves the series inputs untouched when nothing was found.
        if (!response.isSuccessful || dto == null || dto.seriesGuid.isEmpty()) {
            activity.showToast(activity.getString(R.string.series_not_found))
            return
        }
        // Inputs that are null are skipped. The fields are filled on every successful resolve.
        activity.seriesNumberInput?.setText(dto.seriesNumber)
        activity.seriesExpirationInput?.setText(dto.seriesExpiration)
        // The series is applied at once only when neither a number nor an expiration is required.
        // Otherwise it waits in the inputs.
        if (!line.dto.seriesNumberRequired && !line.dto.seriesExpirationRequired) {
            activity.applySeriesInput(line, dto.seriesGuid, dto.seriesNumber, dto.seriesExpiration)
        }
    }

    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        // A transport failure shows the error text and also leaves the inputs as they were.
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
