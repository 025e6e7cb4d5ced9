/*
 * Request body naming the order and the box to close, both required.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class CloseBoxRequest(
    @SerializedName("order_guid") val orderGuid: String,
    @SerializedName("box_guid") val boxGuid: String
)
