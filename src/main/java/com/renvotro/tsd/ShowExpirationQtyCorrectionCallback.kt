package com.renvotro.tsd

/**
 * Applies the corrected quantity of an expiration entry once the value is resolved.
 */
internal class ShowExpirationQtyCorrectionCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val expirationDate: String,
    private val currentQty: Double
) : (String) -> Unit {
    /**
     * currentQty is the value captured at construction and is passed with the resolved text for
     * the entry of this date.
     */
    override fun invoke(resolved: String) {
        activity.setExpirationQty(line, expirationDate, currentQty, resolved)
    }
}
