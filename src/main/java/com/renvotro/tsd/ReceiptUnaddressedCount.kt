/*
 * Count source that returns BadgeCounter.receiptUnaddressedCount, or 0 when that value is null.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object ReceiptUnaddressedCount : () -> Int {
    override fun invoke() = BadgeCounter.receiptUnaddressedCount ?: 0
}
