package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/** Ячейка/локация хранения. [hasStock] — есть ли остатки. */
data class TopologyCell(
    @b("cell_guid")
    val cellGuid: String = "",
    @b("cell_name")
    val cellName: String = "",
    @b("cell_code")
    val cellCode: String = "",
    @b("line")
    val line: String = "",
    @b("rack")
    val rack: String = "",
    @b("group_guid")
    val groupGuid: String = "",
    @b("section")
    val section: String = "",
    @b("level")
    val level: String = "",
    @b("position")
    val position: String = "",
    @b("cell_type")
    val cellType: String = "",
    @b("size_type")
    val sizeType: String = "",
    @b("size_type_guid")
    val sizeTypeGuid: String = "",
    @b("bypass_order")
    val bypassOrder: Int = 0,
    @b("active")
    val active: Boolean = true,
    @b("has_stock")
    val hasStock: Boolean = false,
)
