/*
 * Gson-mapped packing record tied to a warehouse and nomenclature but no order, holding its own
 * series entries.
 */
package com.renvotro.tsd.ui

import com.google.gson.annotations.SerializedName as b
import java.util.ArrayList

data class StandalonePackBuffer(
    @b("warehouse_guid") val warehouseGuid: String = "",
    @b("warehouse_name") val warehouseName: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @b("entries") val entries: List<StandalonePackEntry> = ArrayList(),
)
