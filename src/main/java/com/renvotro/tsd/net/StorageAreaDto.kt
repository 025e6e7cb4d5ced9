package com.renvotro.tsd.net

import J0.b

/**
 * Both fields default to empty strings, giving a no-argument constructor.
 */
data class StorageAreaDto(
    @b("area_guid") val areaGuid: String = "",
    @b("area_name") val areaName: String = ""
)
