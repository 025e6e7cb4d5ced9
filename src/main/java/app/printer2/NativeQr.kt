package app.printer2

/** QR-код. [payload] — кодируемая строка целиком. */
data class NativeQrCommand(
    val x: Int,
    val y: Int,
    val unit: Int,
    val payload: String,
) : NativeElement()
