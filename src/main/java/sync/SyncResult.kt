package sync

/** Outcome of reading the update manifest: the manifest text when [code] is OK. */
data class SyncResult(val code: Code, val value: String = "") {
    /** OK stores the manifest, NO_FILE clears it, the errors keep what is stored. */
    enum class Code { OK, NO_FILE, HTTP_ERROR, NETWORK_ERROR }
}
