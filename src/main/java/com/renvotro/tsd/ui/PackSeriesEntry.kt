/*
 * One series line in PackBuffer.entries, mapped to JSON by Gson.
 */
package com.renvotro.tsd.ui

import com.google.gson.annotations.SerializedName as b

data class PackSeriesEntry(
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("quantity") val quantity: Double = 1.0,
)
