/*
 * Holds one stock balance row that Gson reads from snake_case JSON keys. Every field has a
 * default, so a key missing from the reply leaves an empty string, 0.0 or false instead of
 * failing.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class StockBalanceDto(
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("article") val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("series") val series: Boolean = false,
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = ""
)
