/*
 * JSON model of one series line inside a packing box, with series number, expiration, quantity,
 * nomenclature and characteristic.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Expiration stays a raw string, not a date, and every field falls back to empty or zero when
 * absent.
 */
data class PackingBoxItemDto(
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
)
