/*
 * Describes one assembly order as the server returns it in JSON. It carries header data about the
 * order and its warehouse, the item lines, three quantity totals, and the assigned executor. Gson
 * maps each JSON key to its property through the annotations.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. A key missing
 * from the JSON then keeps its empty string, false, zero or empty list. The totals are Double, so
 * fractional quantities decode as they are.
 */
data class AssemblyOrderDto(
  @SerializedName("order_guid") val orderGuid: String = "",
  @SerializedName("order_number") val orderNumber: String = "",
  @SerializedName("order_date") val orderDate: String = "",
  @SerializedName("warehouse_guid") val warehouseGuid: String = "",
  @SerializedName("warehouse_name") val warehouseName: String = "",
  @SerializedName("warehouse_ordinal_shipment") val warehouseOrdinalShipment: Boolean = false,
  @SerializedName("status") val status: String = "",
  @SerializedName("partner") val partner: String = "",
  @SerializedName("order_type") val orderType: String = "",
  @SerializedName("destination_warehouse_name") val destinationWarehouseName: String = "",
  @SerializedName("comment") val comment: String = "",
  @SerializedName("items") val items: List<AssemblyItemDto> = emptyList(),

  @SerializedName("total_to_assemble") val totalToAssemble: Double = 0.0,
  @SerializedName("total_to_ship") val totalToShip: Double = 0.0,
  @SerializedName("total_assembled") val totalAssembled: Double = 0.0,

  @SerializedName("state") val state: String = "",
  @SerializedName("executor_guid") val executorGuid: String = "",
  @SerializedName("executor_name") val executorName: String = ""
)
