package com.renvotro.tsd.net

/**
 * No defaults here: warehouse, cell and items must all be supplied.
 */
data class CellInventoryRequest(
    @J0.b("warehouse_guid") val warehouseGuid: String,
    @J0.b("cell_guid")      val cellGuid: String,
    @J0.b("items")          val items: List<OperationItem>
)
