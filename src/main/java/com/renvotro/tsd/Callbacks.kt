/*
 * Builds the Retrofit callback for the series lookup of the resorting screen. Each outcome first
 * ends the loading state, then either applies the server's series or falls back to
 * createAutoSeries with the same nomenclature and expiration.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Callbacks of the resorting screen's series steps. */
object Callbacks {

    /**
     * The series found by its expiration text, or one built from it when none of this nomenclature
     * exists.
     */
    fun resolveOrCreateSeriesByExpirationCallback(
        activity: ResortingActivity,
        nomenclature: NomenclatureDto,
        expiration: String,
    ): Callback<SeriesDto> = object : Callback<SeriesDto> {
        override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
            // Loading is cleared before branching, so neither path leaves the screen busy.
            activity.setLoading(false)
            // For a non-2xx response, body() is null, so the response falls through to creation.
            val existing = response.body()
            // The expiration text is the lookup key here. A hit counts only when it
            // belongs to the same nomenclature; otherwise, and also on a network failure,
            // a series is built locally.
            if (response.isSuccessful && existing != null && existing.seriesGuid.isNotEmpty() &&
                existing.nomenclatureGuid.equals(nomenclature.nomenclatureGuid, ignoreCase = true)) {
                // The series dialog is closed only on this path; on the creation path it is left
                // as it is here.
                activity.seriesDialog?.dismiss()
                // Guid comparison ignores case, so "AB-1" and "ab-1" count as the same
                // nomenclature.
                activity.applySeries(existing)
                return
            }
            // No matching series -> create one automatically
            activity.createAutoSeries(nomenclature, expiration)
        }
        // Any transport or parse error is treated like a miss.
        override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
            activity.setLoading(false)
            activity.createAutoSeries(nomenclature, expiration)
        }
    }
}
