/*
 * Attaches handlers to the positive and neutral buttons on show, since getButton returns them only
 * then, and these handlers replace the default one that dismisses the dialog.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class ReceiptItemsShowListener(private val dialog: AlertDialog, private val activity: ReceiptItemsActivity) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(ReceiptItemsClickHandler(activity, 2))
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(ReceiptItemsClickHandler(activity, 3))
    }
}
