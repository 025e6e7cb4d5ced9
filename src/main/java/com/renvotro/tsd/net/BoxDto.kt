package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

// Короб: номер, код, статус и список позиций.

data class BoxDto(
    @SerializedName("box_guid")   val boxGuid:   String        = "",
    @SerializedName("box_number") val boxNumber: Int           = 0,
    @SerializedName("box_code")   val boxCode:   String        = "",
    @SerializedName("status")     val status:    String        = "open",
    @SerializedName("items")      val items:     List<BoxItemDto> = emptyList(),
)
