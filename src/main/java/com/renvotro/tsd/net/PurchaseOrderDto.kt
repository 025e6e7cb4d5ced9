/*
 * Holds one purchase order header as Gson reads it from JSON, each property bound by its
 * SerializedName key to a snake_case field.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and a missing key keeps
 * its empty string or zero.
 */
data class PurchaseOrderDto(
    @b("order_guid") val orderGuid: String = "",
    @b("order_number") val orderNumber: String = "",
    @b("order_date") val orderDate: String = "",
    @b("partner") val partner: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("quantity_total") val quantityTotal: Double = 0.0,
    @b("items_count") val itemsCount: Int = 0,
    @b("status") val status: String = "",
    @b("executor_guid") val executorGuid: String = "",
    @b("executor_name") val executorName: String = "",
    @b("order_type") val orderType: String = "",
)
