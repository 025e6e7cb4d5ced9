/*
 * Gson-mapped packing record for one order line, holding nested series entries.
 */
package com.renvotro.tsd.ui

import com.google.gson.annotations.SerializedName as b
import java.util.ArrayList

/**
 * All parameters have defaults, so absent JSON keys keep empty strings, 0.0 or an empty list.
 */
data class PackBuffer(
    @b("order_guid") val orderGuid: String = "",
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("plan_qty") val planQty: Double = 0.0,
    @b("entries") val entries: List<PackSeriesEntry> = ArrayList()
)
