/*
 * Models one rack parsed from JSON with its cells; TopologyLine and TopologyRoom both hold lists
 * of these.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class TopologyRack(
    @SerializedName("name")        val name: String = "",
    @SerializedName("cells_count") val cellsCount: Int = 0,
    @SerializedName("cells")       val cells: List<TopologyCell> = emptyList(),
)
