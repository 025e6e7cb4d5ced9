/*
 * Describes one purchase order line as Gson maps it from snake_case JSON: the item, its
 * characteristic, quantity and series details.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Flags default to false and strings to empty, but seriesInstance is nullable and stays null when
 * its key is absent, so absent differs from false.
 */
data class PurchaseOrderItemDto(
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @b("article") val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("series") val series: Boolean = false,
    @b("series_number_required") val seriesNumberRequired: Boolean = false,
    @b("series_expiration_required") val seriesExpirationRequired: Boolean = false,
    @b("series_instance") val seriesInstance: Boolean? = null,
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
)
