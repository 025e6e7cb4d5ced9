/*
 * Gson model of a packing list: order header strings, a warehouse-addressing flag and a box list,
 * with JSON keys mapped through the aliased annotation.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * All parameters have defaults, so Kotlin emits a no-argument constructor and absent keys keep
 * these values.
 */
data class PackingListDto(
    @b("order_number") val orderNumber: String = "",
    @b("order_date") val orderDate: String = "",
    @b("partner") val partner: String = "",
    @b("manager") val manager: String = "",
    @b("warehouse") val warehouse: String = "",
    @b("warehouse_addressed") val warehouseAddressed: Boolean = false,
    @b("boxes") val boxes: List<BoxDto> = emptyList(),
)
