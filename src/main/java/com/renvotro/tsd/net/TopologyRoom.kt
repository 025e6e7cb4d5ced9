/*
 * Models a room parsed from JSON, keyed by guid and holding racks directly, with no sections or
 * lines between.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a missing "addressed" key reads as false.
 */
data class TopologyRoom(
    @SerializedName("guid")          val guid: String = "",
    @SerializedName("name")          val name: String = "",
    @SerializedName("addressed")     val addressed: Boolean = false,
    @SerializedName("cells_count")   val cellsCount: Int = 0,
    @SerializedName("racks")         val racks: List<TopologyRack> = emptyList(),
)
