/*
 * Maps one picking order from JSON: each snake_case key binds to a property through the aliased
 * SerializedName annotation, and the items and cells lists nest further DTOs.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so keys absent from the JSON keep these values, such as
 * addressMode "none" and empty lists.
 */
data class PickingOrderDto(
    @b("order_guid") val orderGuid: String = "",
    @b("order_number") val orderNumber: String = "",
    @b("order_date") val orderDate: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("address_mode") val addressMode: String = "none",
    @b("status") val status: String = "",
    @b("executor_guid") val executorGuid: String = "",
    @b("executor_name") val executorName: String = "",
    @b("client_order_guid") val clientOrderGuid: String = "",
    @b("client_order_number") val clientOrderNumber: String = "",
    @b("client_order_comment") val clientOrderComment: String = "",
    @b("client_order_type") val clientOrderType: String = "",
    @b("items") val items: List<PickingItemDto> = emptyList(),
    @b("cells") val cells: List<CellDto> = emptyList()
)
