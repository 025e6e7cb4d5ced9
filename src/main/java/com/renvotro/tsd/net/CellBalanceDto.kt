package com.renvotro.tsd.net

/**
 * Each row pairs a cell with one item. Quantity is a Double, so fractional amounts fit, and every
 * field has a default, so a no-argument instance can be built.
 */
data class CellBalanceDto(
    @J0.b("cell_guid") val cellGuid: String = "",
    @J0.b("cell_name") val cellName: String = "",
    @J0.b("nomenclature_guid") val nomenclatureGuid: String = "",
    @J0.b("nomenclature_name") val nomenclatureName: String = "",
    @J0.b("article") val article: String = "",
    @J0.b("characteristic_guid") val characteristicGuid: String = "",
    @J0.b("characteristic") val characteristic: String = "",
    @J0.b("package") val packageName: String = "",
    @J0.b("quantity") val quantity: Double = 0.0,
    @J0.b("series") val series: Boolean = false,
    @J0.b("series_number_required") val seriesNumberRequired: Boolean = false,
    @J0.b("series_guid") val seriesGuid: String = "",
    @J0.b("series_number") val seriesNumber: String = "",
    @J0.b("series_expiration") val seriesExpiration: String = ""
)
