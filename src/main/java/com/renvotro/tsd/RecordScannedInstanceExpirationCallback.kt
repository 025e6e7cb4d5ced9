package com.renvotro.tsd

/**
 * Passes the resolved value on to the activity together with the line and its label.
 */
internal class RecordScannedInstanceExpirationCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val label: String
) : (String) -> Unit {
    /**
     * The line and label are fixed when the callback is built, and only the resolved value comes
     * from the caller.
     */
    override fun invoke(resolved: String) {
        activity.recordInstanceExpiration(line, label, resolved)
    }
}
