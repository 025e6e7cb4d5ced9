package app.printer2

/** Data for a box label. */
data class BoxLabelData(
    val boxCode: String,
    val items: List<String>,
    val orderNumber: String = "",
    val orderDate: String = "",
    val partner: String = "",
    val boxNumber: Int = 0,     // this box's number in the order
    val totalBoxes: Int = 0,    // total boxes in the order
)
