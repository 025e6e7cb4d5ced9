/*
 * Reply to a feeder add, mapping feeder_code, created and installed onto defaulted fields.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class FeederAddResponse(
    @SerializedName("feeder_code") val feederCode: String = "",
    @SerializedName("created") val created: Boolean = false,
    @SerializedName("installed") val installed: Boolean = false
)
