/*
 * Gson-serialized picking request for an order's items, where finalize defaults to false and
 * boxGuid to empty when the caller omits them.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PickingRequest(
    @b("order_guid") val orderGuid: String,
    @b("items") val items: List<OperationItem>,
    @b("finalize") val finalize: Boolean = false,
    @b("box_guid") val boxGuid: String = "",
)
