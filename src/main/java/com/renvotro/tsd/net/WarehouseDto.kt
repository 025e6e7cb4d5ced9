/*
 * Describes one warehouse as read from JSON: its guid and name, unit name, addressing settings and
 * two ordinal receipt and shipment flags.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can build it through the no-arg constructor and omitted
 * keys keep these values; a missing address_mode reads as "none".
 */
data class WarehouseDto(
    @SerializedName("warehouse_guid")    val warehouseGuid: String = "",
    @SerializedName("warehouse_name")    val warehouseName: String = "",
    @SerializedName("addressed")         val addressed: Boolean = false,
    @SerializedName("address_mode")      val addressMode: String = "none",
    @SerializedName("unit_name")         val unitName: String = "",
    @SerializedName("ordinal_receipt")   val ordinalReceipt: Boolean = false,
    @SerializedName("ordinal_shipment")  val ordinalShipment: Boolean = false,
)
