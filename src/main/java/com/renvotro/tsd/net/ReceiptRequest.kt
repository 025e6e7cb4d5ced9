/*
 * Gson-serialized receipt request with an order's items; warehouse_guid and user_guid default to
 * empty strings when omitted.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ReceiptRequest(
  @field:SerializedName("order_guid") val orderGuid: String,
  @field:SerializedName("items") val items: List<OperationItem>,
  @field:SerializedName("warehouse_guid") val warehouseGuid: String = "",
  @field:SerializedName("user_guid") val userGuid: String = ""
)
