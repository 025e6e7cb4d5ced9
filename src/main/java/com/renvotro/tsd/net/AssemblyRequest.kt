/*
 * Request body that pairs one order's GUID with the operation items sent for it.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class AssemblyRequest(
  @SerializedName("order_guid") val orderGuid: String,
  @SerializedName("items") val items: List<OperationItem>
)
