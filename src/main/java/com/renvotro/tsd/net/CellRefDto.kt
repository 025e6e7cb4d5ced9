package com.renvotro.tsd.net

// ─── Ячейки ───────────────────────────────────────────────────────────────────

data class CellRefDto(
    @J0.b("cell_guid")  val cellGuid: String = "",
    @J0.b("cell_name")  val cellName: String = "",
    @J0.b("quantity")   val quantity: Double = 0.0
) { val hasQuantity: Boolean get() = quantity > 0.0 }
