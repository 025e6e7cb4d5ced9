package com.renvotro.tsd.net

import J0.b

/**
 * Defaults to an empty list, so the list is never null and may be empty.
 */
data class FeederListResponse(
    @b("feeders") val feeders: List<FeederListItemDto> = emptyList(),
)
