package com.renvotro.tsd.net

/**
 * Unlike the empty-string defaults, addressMode falls back to "none" when not given.
 */
data class CellDto(
    @J0.b("cell_guid") val cellGuid: String = "",
    @J0.b("cell_name") val cellName: String = "",
    @J0.b("warehouse_guid") val warehouseGuid: String = "",
    @J0.b("warehouse_name") val warehouseName: String = "",
    @J0.b("address_mode") val addressMode: String = "none"
)
