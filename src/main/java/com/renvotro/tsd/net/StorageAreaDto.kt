/*
 * Maps one storage area, a GUID and a name, from JSON; a missing key stays an empty string.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class StorageAreaDto(
    @b("area_guid") val areaGuid: String = "",
    @b("area_name") val areaName: String = ""
)
