/*
 * JSON body naming one warehouse, a source cell, a target cell and the items, written under
 * snake_case keys.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class CellTransferRequest(
    @b("warehouse_guid")   val warehouseGuid: String,
    @b("from_cell_guid")   val fromCellGuid: String,
    @b("to_cell_guid")     val toCellGuid: String,
    @b("items")            val items: List<OperationItem>
)
