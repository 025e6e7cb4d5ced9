/*
 * Wraps the feeder list reply; a missing feeders key yields an empty list.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class FeederListResponse(
    @b("feeders") val feeders: List<FeederListItemDto> = emptyList(),
)
