/*
 * Body naming the source and target warehouses by guid and listing the items to move between them.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * No defaults here, so every field must be supplied when it is built.
 */
data class TransferRequest(
    @SerializedName("from_warehouse_guid") val fromWarehouseGuid: String,
    @SerializedName("to_warehouse_guid")   val toWarehouseGuid: String,
    @SerializedName("items")               val items: List<OperationItem>,
)
