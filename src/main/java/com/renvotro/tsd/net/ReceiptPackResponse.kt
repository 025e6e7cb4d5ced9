/*
 * Gson-mapped reply to a pack request; since every field has a default, keys missing from the JSON
 * leave empty strings or 0.0.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ReceiptPackResponse(
  @field:SerializedName("receipt_guid") val receiptGuid: String = "",
  @field:SerializedName("receipt_number") val receiptNumber: String = "",
  @field:SerializedName("box_guid") val boxGuid: String = "",
  @field:SerializedName("box_code") val boxCode: String = "",
  @field:SerializedName("quantity_total") val quantityTotal: Double = 0.0
)
