/*
 * Carries a warehouse cell's attributes as a Gson body, each property mapped to a snake_case key
 * through the aliased SerializedName annotation.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every argument has a default, so callers set only what they need; empty strings are still
 * serialized, while active and delete stay null and are dropped by Gson's default settings.
 */
data class SaveCellRequest(
    @b("cell_guid") val cellGuid: String = "",

    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("room_guid") val roomGuid: String = "",

    @b("rack") val rack: String = "",
    @b("name") val name: String = "",

    @b("line") val line: String = "",
    @b("section") val section: String = "",
    @b("level") val level: String = "",
    @b("position") val position: String = "",

    @b("cell_type") val cellType: String = "",

    @b("size_type_guid") val sizeTypeGuid: String = "",
    @b("bypass_order") val bypassOrder: String = "",
    @b("code") val code: String = "",

    @b("active") val active: Boolean? = null,
    @b("delete") val delete: Boolean? = null,

    @b("group_guid") val groupGuid: String = ""
)
