/*
 * Describes one line of an operation for Gson: a nomenclature and quantity, plus optional
 * characteristic, series, cell and barcode values.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Only nomenclatureGuid and quantity must be passed; the other fields default to empty strings.
 */
data class OperationItem(
    @b("nomenclature_guid") val nomenclatureGuid: String,
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("quantity") val quantity: Double,
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("cell_guid") val cellGuid: String = "",
    @b("barcode") val barcode: String = "",
    @b("replaced_series_guid") val replacedSeriesGuid: String = "",
)
