package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * The single required field is written under the key "order_guid".
 */
data class DlPreorderRequest(
    @SerializedName("order_guid")
    val orderGuid: String
)
