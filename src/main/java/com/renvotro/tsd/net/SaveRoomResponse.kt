/*
 * Gson-mapped reply to a room save, giving the room's guid, name and status.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class SaveRoomResponse(
    @b("room_guid") val roomGuid: String = "",
    @b("room_name") val roomName: String = "",
    @b("status") val status: String = ""
)
