/*
 * Resolves a series GUID on the server and passes it to onReady. Both outcomes clear isLoading
 * first. A missing body, a non-2xx status or an empty GUID shows a series-not-found message and
 * never calls onReady.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesRefDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EnsureSeriesGuidCallback(
    private val activity: ReceiptItemsActivity,
    private val onReady: (String) -> Unit
) : Callback<SeriesRefDto?> {

    override fun onResponse(call: Call<SeriesRefDto?>, response: Response<SeriesRefDto?>) {
        activity.isLoading = false
        val dto = response.body()
        if (dto == null || !response.isSuccessful || dto.seriesGuid.isEmpty()) {
            activity.showToast(activity.getString(R.string.series_not_found))
            return
        }
        onReady(dto.seriesGuid)
    }

    /**
     * A network failure shows the error text rather than series-not-found.
     */
    override fun onFailure(call: Call<SeriesRefDto?>, t: Throwable) {
        activity.isLoading = false
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
