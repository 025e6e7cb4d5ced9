/*
 * Returns the shipment badge count from BadgeCounter, or zero when unset.
 */
package com.renvotro.tsd

import app.prefs.BadgeCounter

object MenuSectionShipmentCount : () -> Int {
    override fun invoke(): Int {
        return BadgeCounter.shipmentAddressedCount ?: 0
    }
}
