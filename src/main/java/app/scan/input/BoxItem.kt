package app.scan.input

/**
 * Line item of a box.
 */
data class BoxItem(
    val seriesGuid: String,
    val quantity: Double,
    val nomenclatureGuid: String,
    val nomenclatureName: String,
    val characteristicGuid: String,
    val characteristic: String,
    val seriesNumber: String,
    val seriesExpiration: String
)
