/*
 * Describes a resorting request as a Gson body: a quantity moved from one nomenclature,
 * characteristic and series to another within a warehouse, with JSON keys set through the aliased
 * SerializedName annotation.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Only the warehouse, both nomenclature GUIDs and the quantity have no default; the rest default
 * to empty strings, which Gson still writes as keys.
 */
data class ResortingRequest(
    /** GUID склада, в котором выполняется пересортица */
    @b("warehouse_guid") val warehouseGuid: String,

    @b("cell_guid") val cellGuid: String = "",

    @b("from_nomenclature_guid") val fromNomenclatureGuid: String,
    @b("from_characteristic_guid") val fromCharacteristicGuid: String = "",
    @b("from_series_guid") val fromSeriesGuid: String = "",
    @b("from_series_number") val fromSeriesNumber: String = "",
    @b("from_series_expiration") val fromSeriesExpiration: String = "",

    @b("to_nomenclature_guid") val toNomenclatureGuid: String,
    @b("to_characteristic_guid") val toCharacteristicGuid: String = "",
    @b("to_series_guid") val toSeriesGuid: String = "",
    @b("to_series_number") val toSeriesNumber: String = "",
    @b("to_series_expiration") val toSeriesExpiration: String = "",

    @b("quantity") val quantity: Double,
)
