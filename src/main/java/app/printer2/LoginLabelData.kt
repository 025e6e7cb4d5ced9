package app.printer2

/** Data for a login QR label. */
data class LoginLabelData(
    val qrPayload: String,
    val userName: String,
    val roleText: String,
    val baseName: String,
)
