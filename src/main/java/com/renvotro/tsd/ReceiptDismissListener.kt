/*
 * Handles dismissal of a receipt dialog: mode 0 flushes the pending scan, and any other mode
 * leaves pack-scan mode and drops the pack dialog and barcode input references.
 */
package com.renvotro.tsd

import android.content.DialogInterface

class ReceiptDismissListener(private var activity: ReceiptItemsActivity, val mode: Int) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (mode == 0) {
            activity.flushPendingScan()
        } else {
            activity.packScanMode = false
            activity.packDialog = null
            activity.barcodeInput = null
        }
    }
}
