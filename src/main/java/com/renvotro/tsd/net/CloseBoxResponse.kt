/*
 * Describes a closed box with its guid, number, code and status, plus its packing-list items, an
 * empty list by default.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class CloseBoxResponse(
    @SerializedName("box_guid") val boxGuid: String = "",
    @SerializedName("box_number") val boxNumber: Int = 0,
    @SerializedName("box_code") val boxCode: String = "",
    @SerializedName("items") val items: List<PackingListItem> = emptyList(),
    @SerializedName("status") val status: String = ""
)
