package app.printer2

/** Label data for a nomenclature item. */
data class LabelData(
    val nomenclatureGuid: String,
    val nomenclatureName: String,
    val seriesNumber: String,
    val seriesExpiration: String,
    val productionDate: String,
    val seriesGuid: String,
    val article: String,
) {
    /** Short constructor for simple labels (no series data). */
    constructor(nomenclatureGuid: String, nomenclatureName: String, article: String) : this(
        nomenclatureGuid = nomenclatureGuid,
        nomenclatureName = nomenclatureName,
        seriesNumber = "",
        seriesExpiration = "",
        productionDate = "",
        seriesGuid = "",
        article = article,
    )
}
