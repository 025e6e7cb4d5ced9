/*
 * Gson model of one packing-list line, holding nomenclature, characteristic and series identifiers
 * and names, an article, a quantity and a unit.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Because every parameter has a default, Gson can build instances through the no-argument
 * constructor when keys are missing.
 */
data class PackingListItem(
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @b("article") val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("unit") val unit: String = "",
    @b("series") val series: Boolean = false,
)
