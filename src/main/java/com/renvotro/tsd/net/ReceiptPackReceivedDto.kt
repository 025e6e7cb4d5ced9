/*
 * Reads a received pack's series list and count from JSON.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class ReceiptPackReceivedDto(
    @b("series") val series: List<String> = emptyList(),
    @b("count") val count: Int = 0,
)
