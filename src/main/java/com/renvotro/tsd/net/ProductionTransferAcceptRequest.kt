/*
 * Request body that pairs a transfer GUID with its accepted lines, keyed transfer_guid and items.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ProductionTransferAcceptRequest(
    @SerializedName("transfer_guid") val transferGuid: String,
    @SerializedName("items") val items: List<ProductionTransferAcceptLine>
)
