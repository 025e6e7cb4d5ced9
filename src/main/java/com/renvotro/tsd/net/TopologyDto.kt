package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/** Полная топология склада. */
data class TopologyDto(
    @b("warehouse_guid")
    val warehouseGuid: String = "",
    @b("warehouse_name")
    val warehouseName: String = "",
    @b("address_mode")
    val addressMode: String = "none",
    @b("use_rooms")
    val useRooms: Boolean = false,
    @b("use_lines")
    val useLines: Boolean = true,
    @b("groups")
    val groups: List<TopologyGroupDto> = emptyList(),
    @b("rooms")
    val rooms: List<TopologyRoom> = emptyList(),
    @b("sections")
    val sections: List<TopologySection> = emptyList(),
    @b("cell_types")
    val cellTypes: List<CellTypeDto> = emptyList(),
    @b("size_types")
    val sizeTypes: List<SizeTypeDto> = emptyList(),
)
