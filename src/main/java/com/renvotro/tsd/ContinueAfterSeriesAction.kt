/*
 * Packs a call to continueSeriesLoop, with a fixed line and added flag, into a no-argument
 * function.
 */
package com.renvotro.tsd

internal class ContinueAfterSeriesAction(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val added: Boolean
) : () -> Unit {

    override fun invoke() {
        activity.continueSeriesLoop(line, added)
    }
}
