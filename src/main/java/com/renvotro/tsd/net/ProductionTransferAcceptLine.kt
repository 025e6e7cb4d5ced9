/*
 * One accepted transfer line: the row identifier and its quantity, both required.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ProductionTransferAcceptLine(
    @SerializedName("row_id") val rowId: String,
    @SerializedName("quantity") val quantity: Double
)
