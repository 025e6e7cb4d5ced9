/*
 * Gson body pairing an order GUID with operation items, plus an optional box GUID.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PackingListRequest(
    @b("order_guid") val orderGuid: String,
    @b("box_guid") val boxGuid: String = "",
    @b("items") val items: List<OperationItem>,
)
