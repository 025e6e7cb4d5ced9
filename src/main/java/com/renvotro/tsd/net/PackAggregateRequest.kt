/*
 * JSON body that pairs a warehouse GUID with a list of PackAggregateItem entries.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PackAggregateRequest(
    @b("warehouse_guid") val warehouseGuid: String,
    @b("items") val items: List<PackAggregateItem>,
)
