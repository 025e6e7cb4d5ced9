/*
 * Clears the activity's labelPrintPending flag when a box label print ends, so printPackLabel
 * accepts the next request.
 */
package com.renvotro.tsd

internal class PackLabelPrintDone(
    private val activity: ReceiptItemsActivity
) : () -> Unit {
    override fun invoke() {
        // Resets labelPrintPending only; the saved pending print is not touched.
        activity.labelPrintPending = false
    }
}
