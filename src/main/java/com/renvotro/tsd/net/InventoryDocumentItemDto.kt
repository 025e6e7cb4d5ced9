/*
 * Holds one inventory document line read from JSON: the item, characteristic, series and cell
 * identifiers with their names, and three quantities.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so Gson can build it through the no-argument constructor, and
 * absent keys stay empty or zero.
 */
data class InventoryDocumentItemDto(
    @field:b("nomenclature_guid") val nomenclatureGuid: String = "",
    @field:b("nomenclature_name") val nomenclatureName: String = "",
    @field:b("characteristic_guid") val characteristicGuid: String = "",
    @field:b("characteristic") val characteristic: String = "",
    @field:b("series_guid") val seriesGuid: String = "",
    @field:b("series_number") val seriesNumber: String = "",
    @field:b("series_expiration") val seriesExpiration: String = "",
    @field:b("cell_guid") val cellGuid: String = "",
    @field:b("cell_name") val cellName: String = "",
    @field:b("accounting_qty") val accountingQty: Double = 0.0,
    @field:b("fact_qty") val factQty: Double = 0.0,
    @field:b("diff") val diff: Double = 0.0
)
