package com.renvotro.tsd.net

import J0.b

/**
 * history defaults to an empty list, so a reply without entries iterates as zero items.
 */
data class FeederHistoryResponse(
    @field:b("history")
    val history: List<FeederHistoryItem> = emptyList()
)
