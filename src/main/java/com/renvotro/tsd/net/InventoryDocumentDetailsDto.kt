package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * DTO инвентаризации с сервера (подробно).
 */
data class InventoryDocumentDetailsDto(
    @SerializedName("guid") val guid: String = "",
    @SerializedName("number") val number: String = "",
    @SerializedName("date") val date: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("responsible") val responsible: String = "",
    @SerializedName("warehouse_name") val warehouseName: String = "",
    @SerializedName("items") val items: List<InventoryDocumentItemDto> = emptyList(),
)
