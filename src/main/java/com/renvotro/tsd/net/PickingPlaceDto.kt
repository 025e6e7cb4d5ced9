/*
 * Maps one picking place from JSON as a number paired with a code.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PickingPlaceDto(
    @b("number") val number: Int = 0,
    @b("code") val code: String = ""
)
