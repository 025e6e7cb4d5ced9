/*
 * Count source that returns BadgeCounter.receiptAddressedCount, or 0 when that value is null.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object ReceiptAddressedCount : () -> Int {
    override fun invoke() = BadgeCounter.receiptAddressedCount ?: 0
}
