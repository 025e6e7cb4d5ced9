/*
 * Models one topology line parsed from JSON, nested inside TopologySection and holding its own
 * racks and cells.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class TopologyLine(
    @SerializedName("name")        val name: String = "",
    @SerializedName("cells_count") val cellsCount: Int = 0,
    @SerializedName("cells")       val cells: List<TopologyCell> = emptyList(),
    @SerializedName("racks")       val racks: List<TopologyRack> = emptyList(),
)
