/*
 * Gson model holding a box GUID, number and code, plus a list of added operation items.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PackingListResponse(
    @b("box_guid") val boxGuid: String = "",
    @b("box_number") val boxNumber: Int = 0,
    @b("box_code") val boxCode: String = "",
    @b("added") val added: List<OperationItem> = emptyList(),
)
