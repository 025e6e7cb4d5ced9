package app.printer2

/** Data for a provision label. */
data class ProvisionLabelData(
    val qrPayload: String,
    val baseName: String,
    val urlText: String,
)
