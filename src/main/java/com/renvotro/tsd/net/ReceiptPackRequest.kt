/*
 * Gson-serialized request body carrying an order's items; warehouse_guid is sent as an empty
 * string unless given.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ReceiptPackRequest(
  @field:SerializedName("order_guid") val orderGuid: String,
  @field:SerializedName("warehouse_guid") val warehouseGuid: String = "",
  @field:SerializedName("items") val items: List<OperationItem>
)
