/*
 * Clears an activity's references to a dialog once it is dismissed, with the action code choosing
 * which fields: 0 for the receipt pack-buffer dialog, 1 for the receipt series dialog, anything
 * else for the nomenclature series dialog. Each branch first checks that the activity still points
 * at this exact instance (===), so dismissing an older dialog after a newer one opened leaves the
 * newer one's fields intact.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.renvotro.tsd.scan.BaseScanActivity2

class DialogDismissListener(
    private val owner: BaseScanActivity2,
    private val dialog: AlertDialog,
    private val action: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialogInterface: DialogInterface) {
        when (action) {
            0 -> {
                val activity = owner as ReceiptItemsActivity
                if (activity.packBufferDialog === dialog) {
                    activity.packDialogOpen = false
                    activity.packBufferDialog = null
                    activity.counterView = null
                    activity.packInputField = null
                }
            }
            1 -> {
                val activity = owner as ReceiptItemsActivity
                if (activity.seriesDialog === dialog) {
                    // waitingForSeries is reset as well, so the activity no longer waits on the
                    // closed dialog.
                    activity.waitingForSeries = false
                    activity.seriesDialog = null
                    activity.focusedSeriesInput = null
                    activity.seriesNumberInput = null
                    activity.seriesExpirationInput = null
                    activity.seriesLine = null
                }
            }
            else -> {
                val activity = owner as NomenclatureItemActivity
                if (activity.activeDialog === dialog) {
                    activity.activeDialog = null
                    activity.editSeriesNumber = null
                    activity.editSeriesExpiration = null
                }
            }
        }
    }
}
