/*
 * Gson-mapped result of accepting a transfer: the transfer GUID and number, a status, and error
 * and error_text, all strings defaulting to empty.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ProductionTransferAcceptResponse(
    @SerializedName("transfer_guid") val transferGuid: String = "",
    @SerializedName("transfer_number") val transferNumber: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("error") val error: String = "",
    @SerializedName("error_text") val errorText: String = ""
)
