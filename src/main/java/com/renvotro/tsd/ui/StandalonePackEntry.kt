/*
 * One series line in StandalonePackBuffer.entries, which also carries its own nomenclature key
 * that PackSeriesEntry lacks.
 */
package com.renvotro.tsd.ui

import com.google.gson.annotations.SerializedName as b

data class StandalonePackEntry(
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("quantity") val quantity: Double = 1.0,
)
