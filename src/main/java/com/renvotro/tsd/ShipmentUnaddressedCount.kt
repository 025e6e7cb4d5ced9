/*
 * Count source that returns BadgeCounter.shipmentUnaddressedCount, or 0 when that value is null.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object ShipmentUnaddressedCount : () -> Int {
    override fun invoke() = BadgeCounter.shipmentUnaddressedCount ?: 0
}
