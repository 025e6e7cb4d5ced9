package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * DTO инвентаризации с сервера. Имена полей и @SerializedName — от бэкенда.
 */
data class InventoryDocumentDto(
    @SerializedName("guid") val guid: String = "",
    @SerializedName("number") val number: String = "",
    @SerializedName("date") val date: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("responsible") val responsible: String = "",
    @SerializedName("room") val room: String = "",
)
