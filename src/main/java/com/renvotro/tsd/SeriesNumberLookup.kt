/*
 * Deferred action: invoking it passes the stored seriesGuid to resolveSeriesByNumber.
 */
package com.renvotro.tsd

internal class SeriesNumberLookup(
    private val activity: ReceiptItemsActivity,
    private val seriesGuid: String,
) : () -> Unit {
    override fun invoke() {
        activity.resolveSeriesByNumber(this.seriesGuid)
    }
}
