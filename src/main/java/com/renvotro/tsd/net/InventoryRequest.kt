/*
 * Request body pairing a warehouse identifier with OperationItem entries, written to JSON under
 * snake_case keys.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class InventoryRequest(
    @field:b("warehouse_guid") val warehouseGuid: String,
    @field:b("items") val items: List<OperationItem>
)
