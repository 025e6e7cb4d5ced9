package com.renvotro.tsd.net

import J0.b

/**
 * One request carries all its items under a single warehouse.
 */
data class PackAggregateRequest(
    @b("warehouse_guid") val warehouseGuid: String,
    @b("items") val items: List<PackAggregateItem>,
)
