package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/** Request body for adding a feeder to a warehouse. */
data class FeederAddRequest(
    @SerializedName("warehouse_guid") val warehouseGuid: String,
    @SerializedName("feeder_code") val feederCode: String
)
