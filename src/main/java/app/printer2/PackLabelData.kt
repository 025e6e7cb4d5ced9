package app.printer2

/** Data for a pack label. */
data class PackLabelData(
    val boxGuid: String,
    val boxCode: String,
    val nomenclatureName: String,
    val quantityTotal: Double,
)
