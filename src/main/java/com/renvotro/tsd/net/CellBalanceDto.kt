/*
 * Holds one cell stock record read from JSON by Gson. Each snake_case key maps to a property
 * through the aliased SerializedName annotation.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson leaves any
 * absent key at its empty string, zero or false.
 */
data class CellBalanceDto(
    @b("cell_guid") val cellGuid: String = "",
    @b("cell_name") val cellName: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("article") val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("package") val packageName: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("series") val series: Boolean = false,
    @b("series_number_required") val seriesNumberRequired: Boolean = false,
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = ""
)
