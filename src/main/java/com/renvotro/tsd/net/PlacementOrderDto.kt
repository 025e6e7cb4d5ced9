/*
 * Holds one placement order read by Gson, each property bound to a snake_case JSON key through
 * SerializedName, imported under the alias b.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Since every parameter has a default, Kotlin adds a no-argument constructor, so a key missing
 * from the JSON keeps its empty string, zero or empty list.
 */
data class PlacementOrderDto(
    @b("order_guid") val orderGuid: String = "",
    @b("order_number") val orderNumber: String = "",
    @b("order_date") val orderDate: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("status") val status: String = "",
    @b("quantity_total") val quantityTotal: Double = 0.0,
    @b("items_count") val itemsCount: Int = 0,
    @b("storage_area_guids") val storageAreaGuids: List<String> = emptyList(),
    @b("executor_guid") val executorGuid: String = "",
    @b("executor_name") val executorName: String = "",
    @b("picked_quantity_total") val pickedQuantityTotal: Double = 0.0,
    @b("picked_positions_total") val pickedPositionsTotal: Int = 0,
    @b("client_order_guid") val clientOrderGuid: String = "",
    @b("client_order_number") val clientOrderNumber: String = "",
    @b("client_order_date") val clientOrderDate: String = "",
    @b("client_order_type") val clientOrderType: String = ""
)
