/*
 * Resolves a scanned series code on the placement screen and places the loaded line that carries
 * this series. Both outcomes clear loading first. An error status, a null body or a blank GUID
 * shows a not-found toast with the scanned code, and a network failure shows the error text.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesDto

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.scan.input.DialogUtils

class PlacementResolveSeriesByGuidCallback(
    private val activity: PlacementItemsActivity,
    private val seriesCode: String
) : Callback<SeriesDto> {

    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        // A missing body or blank seriesGuid counts as not found, same as an HTTP error.
        val guid = response.body()?.seriesGuid.orEmpty()
        if (response.isSuccessful && guid.isNotEmpty()) {
            // If no loaded line matches, nothing is selected and no toast is shown.
            activity.lines.firstOrNull { PlacementItemsActivity.guidsMatch(it.seriesGuid, guid) }?.let {
                activity.placeLine(it)
            }
        } else {
            activity.showToast("Серия не найдена: $seriesCode")
        }
    }

    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
