package app.printer2

/** Data for a cell label. */
data class CellLabelData(
    val cellName: String,
    val cellCode: String,
    val cellGuid: String,
)
