/*
 * Pushes changed badge counts onto the ScanActivity labels: receipt to the top, shipment to the
 * middle and warehouse to the bottom.
 */
package com.renvotro.tsd.scan

import app.prefs.BadgeListener
import app.prefs.TabBadges

class ScanActivityBadgeListener(private val owner: ScanActivity) : BadgeListener {
    override fun onBadgesChanged(badges: TabBadges) {
        owner.setBadgeCount(owner.topLabel, badges.receipt)
        owner.setBadgeCount(owner.middleLabel, badges.shipment)
        owner.setBadgeCount(owner.bottomLabel, badges.warehouse)
    }
}
