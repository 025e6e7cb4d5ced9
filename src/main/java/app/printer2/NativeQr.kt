package app.printer2

/** QR-код. [payload] — кодируемая строка целиком. */
data class NativeQr(
    val x: Int,
    val y: Int,
    val unit: Int,
    val payload: String,
) : NativeElement()
