/*
 * Starts the series entry loop for a line: the remaining count and the loop line are stored on the
 * activity before the series dialog is opened for it.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ReceiptItemsActivity.ReceiptLine

internal class SeriesLoopOnBarcode(
    private val activity: ReceiptItemsActivity,
    private val localLine: ReceiptLine
) : () -> Unit {
    override fun invoke() {
        val qty = localLine.dto.quantity.toInt()
        // Fractional quantities truncate; anything below one (0.5, zero, negative) still gives one
        // series prompt.
        activity.seriesLoopRemaining = if (qty < 1) 1 else qty
        activity.seriesLoopLine = localLine
        activity.showSeriesDialog(localLine)
    }
}
