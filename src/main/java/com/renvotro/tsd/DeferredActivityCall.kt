package com.renvotro.tsd

import com.renvotro.tsd.scan.BaseScanActivity2

/** Runs a row action of the target activity for [position]; [kind] selects which activity. */
class DeferredActivityCall(
    val target: BaseScanActivity2,
    val position: Int,
    val kind: Int
) : Runnable {
    override fun run() {
        // Any kind other than 0 casts target to PlacementItemsActivity, so a mismatched target
        // throws ClassCastException.
        when (kind) {
            0 -> (target as AssemblyItemsActivity).showQuantityDialog(position)
            else -> (target as PlacementItemsActivity).promptQuantity(position)
        }
    }
}
