/*
 * Gson-mapped request body for saving a named room in a warehouse, with addressed defaulting to
 * false.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class SaveRoomRequest(
    @b("room_guid") val roomGuid: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("name") val name: String = "",
    @b("addressed") val addressed: Boolean = false
)
