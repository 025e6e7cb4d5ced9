/*
 * JSON body naming a warehouse and a cell plus their item list; no field has a default, so each
 * must be passed.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class CellInventoryRequest(
    @b("warehouse_guid") val warehouseGuid: String,
    @b("cell_guid")      val cellGuid: String,
    @b("items")          val items: List<OperationItem>
)
