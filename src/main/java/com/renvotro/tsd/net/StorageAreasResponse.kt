package com.renvotro.tsd.net

import J0.b

/**
 * Built without arguments, areas is an empty list, not null.
 */
data class StorageAreasResponse(
    @b("areas") val areas: List<StorageAreaDto> = emptyList()
)
