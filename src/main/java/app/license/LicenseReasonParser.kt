package app.license

/** Pattern for the "reason" field of the stored terminal license state. */
object LicenseReasonParser {
    /**
     * Reads back the reason written as {"reason":"...","atMs":...} by LicenseTask.
     */
    val reasonPattern = Regex("\"reason\"\\s*:\\s*\"([^\"]*)\"")
}
