/*
 * Gson model pairing a user GUID and name with a quantity.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PickedByDto(
    @b("user_guid") val userGuid: String = "",
    @b("user_name") val userName: String = "",
    @b("quantity") val quantity: Double = 0.0,
)
