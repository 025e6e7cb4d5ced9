/*
 * Fills the activity's seenSeriesNames from a pack-received reply. Any error status, missing body
 * or network failure clears packReceivedLoaded instead.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.ReceiptPackReceivedDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EnsurePackReceivedLoadedCallback(
    private val activity: ReceiptItemsActivity
) : Callback<ReceiptPackReceivedDto?> {

    override fun onResponse(
        call: Call<ReceiptPackReceivedDto?>,
        response: Response<ReceiptPackReceivedDto?>
    ) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // Names are stored lowercased, so any lookup must lowercase its key to match
            // regardless of case.
            activity.seenSeriesNames = body.series.mapTo(mutableSetOf()) { it.lowercase() }
        } else {
            // Ошибка/не 2xx → флаг загрузки сбрасываем.
            activity.packReceivedLoaded = false
        }
    }

    override fun onFailure(call: Call<ReceiptPackReceivedDto?>, t: Throwable) {
        activity.packReceivedLoaded = false
    }
}
