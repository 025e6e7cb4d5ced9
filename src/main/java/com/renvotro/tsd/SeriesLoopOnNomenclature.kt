/*
 * Starts the series entry loop for a line the same way as the barcode variant: it stores the count
 * and the line, then opens the series dialog.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ReceiptItemsActivity.ReceiptLine

internal class SeriesLoopOnNomenclature(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptLine
) : () -> Unit {
    override fun invoke() {
        val qty = line.dto.quantity.toInt()
        // Fractional quantities truncate; anything below one still gives one series prompt.
        activity.seriesLoopRemaining = if (qty < 1) 1 else qty
        activity.seriesLoopLine = line
        activity.showSeriesDialog(line)
    }
}
