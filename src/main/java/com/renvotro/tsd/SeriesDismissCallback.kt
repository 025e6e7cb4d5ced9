/*
 * Dismiss callback that clears both expirationMode and waitingForSeries on the receipt activity.
 */
package com.renvotro.tsd

internal class SeriesDismissCallback(
    private val activity: ReceiptItemsActivity,
) : Function0<Unit> {
    override operator fun invoke() {
        activity.expirationMode = false
        activity.waitingForSeries = false
    }
}
