package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.ui.PackBuffer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for resolving a series scanned into an open pack buffer. On success the series is
 * added to the pack; otherwise the error is shown and the scan state is reset via
 * [ReceiptItemsActivity.resetPackScan] and [ReceiptItemsActivity.flushPendingScan].
 */
internal class ResolvePackSeriesByGuidCallback(
    private val activity: ReceiptItemsActivity,
    private val buffer: PackBuffer
) : Callback<SeriesDto> {

    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        // The pending flag is cleared first on every outcome, including failures.
        activity.packRequestPending = false
        activity.showToast(app.scan.input.DialogUtils.errorMessage(activity, t))
        // Every failure path resets the pack scan first and then flushes the pending scan.
        activity.resetPackScan()
        activity.flushPendingScan()
    }

    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.packRequestPending = false
        val dto = response.body()
        if (response.isSuccessful && dto != null && dto.seriesGuid.isNotEmpty()) {
            val nmGuid = dto.nomenclatureGuid
            // A series of another nomenclature is rejected, compared case-insensitively. A reply
            // with no nomenclature is accepted into the buffer.
            if (nmGuid.isNotEmpty() && !nmGuid.equals(buffer.nomenclatureGuid, ignoreCase = true)) {
                activity.showToast(activity.getString(2131690110))
                activity.resetPackScan()
                activity.flushPendingScan()
                return
            }
            // A series resolved by GUID carries no barcode into the pack.
            activity.addSeriesToPack(dto.seriesGuid, dto.seriesNumber, dto.seriesExpiration, productionDate = "")
        } else {
            activity.showToast(activity.getString(R.string.series_not_found))
            activity.resetPackScan()
            activity.flushPendingScan()
        }
    }
}
