/*
 * Gson-mapped JSON record of a cell and its warehouse; absent keys keep the defaults, with
 * address_mode falling back to "none".
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class CellDto(
    @b("cell_guid") val cellGuid: String = "",
    @b("cell_name") val cellName: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("address_mode") val addressMode: String = "none"
)
