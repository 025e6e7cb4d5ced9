/*
 * Callback for an entered value: it clears waitingForSeries, then confirms series entry for the
 * line, with an empty string as the second argument and the value as the third.
 */
package com.renvotro.tsd

internal class SeriesDateCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        activity.waitingForSeries = false
        activity.confirmSeriesEntry(line, "", value)
    }
}
