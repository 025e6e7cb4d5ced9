/*
 * Wraps the history records found under the JSON key history.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class FeederHistoryResponse(
    @field:b("history")
    val history: List<FeederHistoryItem> = emptyList()
)
