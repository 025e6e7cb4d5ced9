/*
 * JSON model of a packing box: its code, warehouse, order, placement flag, total quantity and the
 * series lines it holds as PackingBoxItemDto.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so keys absent from the JSON leave blanks, false, zero or an
 * empty item list.
 */
data class PackingBoxDto(
    @b("box_guid") val boxGuid: String = "",
    @b("box_code") val boxCode: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("order_guid") val orderGuid: String = "",
    @b("placed") val placed: Boolean = false,
    @b("quantity_total") val quantityTotal: Double = 0.0,
    @b("items") val items: List<PackingBoxItemDto> = emptyList(),
)
