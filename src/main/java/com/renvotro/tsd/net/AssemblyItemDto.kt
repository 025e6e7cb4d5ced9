/*
 * Maps one line from assembly_order_items by its SerializedName keys. Every field has a default,
 * so a missing key yields an empty string, zero or false.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class AssemblyItemDto(
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("article") val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("picked") val picked: Double = 0.0,
    @b("series") val series: Boolean = false
)
