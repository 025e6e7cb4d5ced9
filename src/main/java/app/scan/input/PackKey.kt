package app.scan.input

/**
 * Data-class equality over all three GUIDs makes this usable as a map key.
 */
data class PackKey(
    val nomenclatureGuid: String,
    val characteristicGuid: String,
    val seriesGuid: String
)
