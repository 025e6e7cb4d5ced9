/*
 * Handles the server reply to a manually entered pack series number. A reply with a non-empty
 * series GUID adds that series to the pack. An error status, an empty GUID or a network failure
 * shows a message, resets the pack state and flushes the pending scan. Every path first clears
 * packRequestPending.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesRefDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AddPackNumberManualCallback(
    private val activity: ReceiptItemsActivity,
    private val number: String
) : Callback<SeriesRefDto?> {

    override fun onResponse(call: Call<SeriesRefDto?>, response: Response<SeriesRefDto?>) {
        activity.packRequestPending = false
        val dto = response.body()
        if (response.isSuccessful && dto != null && dto.seriesGuid.isNotEmpty()) {
            activity.addSeriesToPack(
                dto.seriesGuid,
                dto.seriesNumber.ifEmpty { number },
                dto.seriesExpiration,
                dto.productionDate
            )
        } else {
            activity.showToast(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string()))
            activity.resetPackState()
            activity.flushPendingScan()
        }
    }

    override fun onFailure(call: Call<SeriesRefDto?>, t: Throwable) {
        activity.packRequestPending = false
        activity.showToast(DialogUtils.errorMessage(activity, t))
        activity.resetPackState()
        activity.flushPendingScan()
    }
}
