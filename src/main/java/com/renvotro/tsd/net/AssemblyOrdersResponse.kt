/*
 * Holds the order-list reply, with orders split into two groups by the kind of warehouse.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * If a group is absent from the JSON, it decodes to an empty list.
 */
data class AssemblyOrdersResponse(
  @SerializedName("addressed_warehouses") val addressedWarehouses: List<AssemblyOrderDto> = emptyList(),
  @SerializedName("unaddressed_warehouses") val unaddressedWarehouses: List<AssemblyOrderDto> = emptyList()
)
