package app.printer2

/** Data for a place label. */
data class PlaceLabelData(
    val orderGuid: String,
    val orderNumber: String,
    val orderDate: String,
    val partner: String,
    val placeNumber: Int,
    val totalPlaces: Int,
)
