package com.renvotro.tsd.net

/**
 * One warehouseGuid covers both cells, and every field must be supplied.
 */
data class CellTransferRequest(
    @J0.b("warehouse_guid")   val warehouseGuid: String,
    @J0.b("from_cell_guid")   val fromCellGuid: String,
    @J0.b("to_cell_guid")     val toCellGuid: String,
    @J0.b("items")            val items: List<OperationItem>
)
