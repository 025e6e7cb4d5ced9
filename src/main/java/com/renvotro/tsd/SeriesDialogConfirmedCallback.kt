/*
 * Retrofit callback for the series chosen in the series dialog for a pending line. A found series
 * may print a label now, be stored on the activity for later printing, or get no label when the
 * line requires a series number. In every found case the result then goes to handleSeriesResult. A
 * failed or empty reply only shows a not-found toast.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ReceiptItemsActivity.ReceiptLine
import com.renvotro.tsd.net.SeriesRefDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

class SeriesDialogConfirmedCallback(
    private val activity: ReceiptItemsActivity,
    private val pendingCarLine: ReceiptLine
) : Callback<SeriesRefDto> {
    override fun onResponse(call: Call<SeriesRefDto>, response: Response<SeriesRefDto>) {
        activity.setLoading(false)
        val dto = response.body()
        // An empty seriesGuid is treated as not found.
        if (response.isSuccessful && dto != null && dto.seriesGuid.isNotEmpty()) {
            // Lines requiring a series number get no label here.
            if (!pendingCarLine.dto.seriesNumberRequired) {
                // The value of isAskQtyAfterScan alone chooses between deferring and printing now.
                val autoPrint = activity.prefs.isAskQtyAfterScan
                // With ask-qty on, printing is deferred: the line and series ref are stored
                // instead of printed now.
                if (autoPrint) {
                    activity.pendingLine      = pendingCarLine
                    activity.pendingSeriesRef = dto
                } else {
                    // onDone is null, so nothing follows the print from here.
                    activity.printSeriesLabelFields(pendingCarLine, dto.seriesGuid, dto.seriesNumber, dto.seriesExpiration, dto.productionDate, onDone = null)
                }
            }
            // Runs for every found series, whether printing was deferred, done now or skipped.
            activity.handleSeriesResult(pendingCarLine, dto.seriesGuid, dto.seriesNumber, dto.seriesExpiration, dto.productionDate)
        } else {
            activity.showToast(activity.getString(R.string.series_not_found))
        }
    }
    override fun onFailure(call: Call<SeriesRefDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
