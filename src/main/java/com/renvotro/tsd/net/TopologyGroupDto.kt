package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/** Группа ячеек с вложенными группами. */
data class TopologyGroupDto(
    @b("guid")
    val guid: String = "",
    @b("name")
    val name: String = "",
    @b("level")
    val level: Int = 1,
    @b("cells_count")
    val cellsCount: Int = 0,
    @b("cells")
    val cells: List<TopologyCell> = emptyList(),
    @b("groups")
    val groups: List<TopologyGroupDto> = emptyList(),
)
