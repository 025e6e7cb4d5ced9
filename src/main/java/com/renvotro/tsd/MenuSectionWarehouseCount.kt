/*
 * Returns the warehouse badge count from BadgeCounter, or zero when unset.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object MenuSectionWarehouseCount : () -> Int {
    override fun invoke(): Int {
        return BadgeCounter.warehouseAddressedCount ?: 0
    }
}
