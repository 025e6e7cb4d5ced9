/*
 * Count source that returns BadgeCounter.warehouseCount, or 0 when that value is null.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object WarehouseCount : () -> Int {
    override fun invoke() = BadgeCounter.warehouseCount ?: 0
}
