/*
 * Checks the quantity typed into a dialog. When it is accepted, it is stored on the resorting
 * activity, the state moves to scan-to-item and the view is refreshed.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText

internal class QuantityConfirmListener(
        private val qtyInput: EditText,
        private val activity: ResortingActivity,
        private val hasMax: Boolean,
        private val maxQty: Double
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Commas become dots, so "1,5" parses as 1.5, and blank or non-numeric text gives null.
        val qty = qtyInput.text.toString().replace(",", ".").trim().toDoubleOrNull()
        if (qty == null || qty <= 0) {
            activity.showToast(activity.getString(com.renvotro.tsd.R.string.scan_invalid_qty))
            return
        }
        // The small tolerance absorbs rounding, so with a maximum of 2.5 the value 2.5000001 still
        // passes.
        if (hasMax && qty > maxQty + 1e-6) {
            activity.showToast(activity.getString(2131689575, activity.formatQuantity(maxQty)))
            return
        }
        activity.enteredQuantity = qty
        activity.state = ResortingActivity.State.SCAN_TO_ITEM
        activity.updateView()
    }
}
