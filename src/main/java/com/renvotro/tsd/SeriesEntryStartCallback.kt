/*
 * Starts a series entry round by storing the remaining count and the line in the activity's loop
 * fields, then opening the series dialog for that line. The fields are set first, so they are in
 * place before the dialog opens.
 */
package com.renvotro.tsd

internal class SeriesEntryStartCallback(
    private val activity: ReceiptItemsActivity,
    private val remaining: Int,
    private val line: ReceiptItemsActivity.ReceiptLine,
) : Function0<Unit> {
    override operator fun invoke() {
        activity.seriesLoopRemaining = remaining
        activity.seriesLoopLine = line
        activity.showSeriesDialog(line)
    }
}
