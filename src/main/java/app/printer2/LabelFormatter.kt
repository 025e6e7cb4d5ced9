package app.printer2

/** Payloads of the QR codes that the app itself reads back. */
object LabelFormatter {
    /** The login QR: LoginActivity signs in the user whose GUID follows "login:". */
    fun qrPayloadFor(userGuid: String): String = "login:" + userGuid.trim()
}
