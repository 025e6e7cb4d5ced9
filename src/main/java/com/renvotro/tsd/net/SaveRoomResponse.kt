package com.renvotro.tsd.net

import J0.b

/**
 * All three fields default to empty strings, so no field is ever null.
 */
data class SaveRoomResponse(
    @b("room_guid") val roomGuid: String = "",
    @b("room_name") val roomName: String = "",
    @b("status") val status: String = ""
)
