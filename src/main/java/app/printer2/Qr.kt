package app.printer2

/** QR-код. [payload] — кодируемая строка целиком. */
data class QrCommand(
    val payload: String,
    val x: Int,
    val y: Int,
    val module: Int,
    val quietModules: Int,
) : PrintElement()
