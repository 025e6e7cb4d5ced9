/*
 * Wraps a production transfer order with its header, totals and item rows, decoded by Gson from
 * snake_case keys.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class ProductionTransferItemsResponse(
    @b("order_guid")
    val orderGuid: String = "",
    @b("order_number")
    val orderNumber: String = "",
    @b("order_date")
    val orderDate: String = "",
    @b("warehouse_name")
    val warehouseName: String = "",
    @b("quantity_total")
    val quantityTotal: Double = 0.0,
    @b("items_count")
    val itemsCount: Int = 0,
    @b("items")
    val items: List<ProductionTransferItemDto> = emptyList(),
    @b("error")
    val error: String = "",
    @b("error_text")
    val errorText: String = "",
)
