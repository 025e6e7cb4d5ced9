package com.renvotro.tsd

internal class ReceiptItemsActivityPrintPackLabelDone1(
    private val activity: ReceiptItemsActivity
) : () -> Unit {
    override fun invoke() {
        // Resets labelPrintPending only; the saved pending print is not touched.
        activity.labelPrintPending = false
    }
}
