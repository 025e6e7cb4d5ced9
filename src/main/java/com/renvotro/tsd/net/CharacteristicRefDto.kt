/*
 * Holds a characteristic's guid, its text and an optional stock figure that stays null by default.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class CharacteristicRefDto(
    @SerializedName("characteristic_guid") val characteristicGuid: String = "",
    @SerializedName("characteristic") val characteristic: String = "",
    @SerializedName("stock") val stock: Double? = null
)
