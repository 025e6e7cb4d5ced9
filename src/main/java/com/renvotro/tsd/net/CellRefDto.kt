package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

// ─── Ячейки ───────────────────────────────────────────────────────────────────

data class CellRefDto(
    @b("cell_guid")  val cellGuid: String = "",
    @b("cell_name")  val cellName: String = "",
    @b("quantity")   val quantity: Double = 0.0
) { val hasQuantity: Boolean get() = quantity > 0.0 }
