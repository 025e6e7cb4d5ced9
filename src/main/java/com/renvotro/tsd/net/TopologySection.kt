/*
 * Models a section parsed from JSON, holding cells placed directly in it plus lines that nest
 * racks and cells further down.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class TopologySection(
    @SerializedName("name")        val name: String = "",
    @SerializedName("cells_count") val cellsCount: Int = 0,
    @SerializedName("cells")       val cells: List<TopologyCell> = emptyList(),
    @SerializedName("lines")       val lines: List<TopologyLine> = emptyList(),
)
