/*
 * Describes one production transfer row for Gson, mapping each snake_case JSON key to a property
 * through the aliased SerializedName annotation.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * All parameters have defaults, so JSON keys that are absent leave empty strings or zero.
 */
data class ProductionTransferItemDto(
    @b("row_id")
    val rowId: String = "",
    @b("nomenclature_guid")
    val nomenclatureGuid: String = "",
    @b("nomenclature_name")
    val nomenclatureName: String = "",
    @b("characteristic_guid")
    val characteristicGuid: String = "",
    @b("characteristic")
    val characteristic: String = "",
    @b("series_guid")
    val seriesGuid: String = "",
    @b("series_number")
    val seriesNumber: String = "",
    @b("series_expiration")
    val seriesExpiration: String = "",
    @b("quantity")
    val quantity: Double = 0.0,
)
