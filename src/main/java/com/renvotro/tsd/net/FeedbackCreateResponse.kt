/*
 * Gson model for a response carrying one feedback item under "feedback".
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class FeedbackCreateResponse(
    @SerializedName("feedback")
    val feedback: FeedbackItemDto? = null,
)
