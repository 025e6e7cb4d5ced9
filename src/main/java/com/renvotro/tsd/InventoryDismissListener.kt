/*
 * Clears state in InventoryActivity when a dialog closes. Mode 0 resets the series dialog, its
 * input, the awaiting flag and the pending nomenclature. Other modes end cell-transfer mode and
 * drop the cell dialog reference.
 */
package com.renvotro.tsd

import android.content.DialogInterface

class InventoryDismissListener(
    val activity: InventoryActivity,
    val mode: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        when (mode) {
            0 -> {
                activity.awaitingSeries = false
                activity.seriesDialog = null
                activity.seriesInput = null
                activity.pendingNomenclature = null
            }
            else -> {
                activity.cellTransferMode = false
                activity.cellDialog = null
            }
        }
    }
}
