/*
 * Tells whether a preorder is available, with a reason, state and track number; available defaults
 * to false.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class DlPreorderDto(
    @SerializedName("available") val available: Boolean = false,
    @SerializedName("reason") val reason: String = "",
    @SerializedName("state") val state: String = "",
    @SerializedName("track_number") val trackNumber: String = ""
)
