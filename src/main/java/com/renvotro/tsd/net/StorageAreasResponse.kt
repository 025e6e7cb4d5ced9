/*
 * Wraps the JSON areas array; if the key is absent, the list stays empty rather than null.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class StorageAreasResponse(
    @b("areas") val areas: List<StorageAreaDto> = emptyList()
)
