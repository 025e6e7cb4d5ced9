/*
 * Handles receipt dialog buttons by action code: 0 discards the pack buffer, 1 re-enables submit,
 * and anything else leaves expiration mode.
 */
package com.renvotro.tsd

import android.content.DialogInterface

class ReceiptItemsDialogClickListener(
    private val activity: ReceiptItemsActivity,
    private val action: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                activity.packBuffer = null
                // savePackCache runs after the buffer is nulled, so whatever it saves sees no
                // buffer.
                activity.savePackCache()
                activity.packBufferDialog?.dismiss()
                activity.showInfoState(activity.getString(R.string.receipt_pack_cancelled))
            }
            1 -> {
                activity.enableSubmitButton()
            }
            else -> {
                activity.expirationMode = false
            }
        }
    }
}
