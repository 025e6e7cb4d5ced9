/*
 * Gson-mapped request body for saving a group in a warehouse under a parent, with a numeric level.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Delete is the only nullable field and defaults to null, while every other field defaults to an
 * empty string or zero.
 */
data class SaveGroupRequest(
    @b("group_guid") val groupGuid: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("parent_guid") val parentGuid: String = "",
    @b("name") val name: String = "",
    @b("level") val level: Int = 0,
    @b("delete") val delete: Boolean? = null
)
