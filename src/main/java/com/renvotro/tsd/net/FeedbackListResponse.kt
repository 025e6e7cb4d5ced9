/*
 * Gson model of the list response that FeedbackApi.list takes its items from.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class FeedbackListResponse(
    @SerializedName("items") val items: List<FeedbackItemDto> = emptyList(),
)
