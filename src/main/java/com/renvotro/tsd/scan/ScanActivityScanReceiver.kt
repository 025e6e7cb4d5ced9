/*
 * Broadcast receiver that takes a barcode from a scanner intent and hands it, trimmed, to the
 * owner's handleBarcode.
 */
package com.renvotro.tsd.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScanActivityScanReceiver(private val owner: ScanActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // First non-blank extra among the known scanner keys.
        var barcode = ""
        // Keys are tried in ScanBroadcastConfig order, so the earliest key with text wins.
        for (key in ScanBroadcastConfig.extraKeys) {
            val value = intent.getStringExtra(key)
            if (value != null && !value.isBlank()) {
                barcode = value.trim()
                break
            }
        }
        // An intent with no non-blank extra is ignored.
        if (barcode.isNotEmpty()) owner.handleBarcode(barcode)
    }
}
