/*
 * Asks to create a series for a nomenclature; number and expiration default to empty strings.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class CreateSeriesRequest(
    @SerializedName("nomenclature_guid") val nomenclatureGuid: String,
    @SerializedName("series_number") val seriesNumber: String = "",
    @SerializedName("series_expiration") val seriesExpiration: String = ""
)
