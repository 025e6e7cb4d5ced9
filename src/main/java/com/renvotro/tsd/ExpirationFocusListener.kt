/*
 * Opens an expiration date picker for the given field when it gains focus, on the receipt or
 * resorting screen chosen by variant.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText
import com.renvotro.tsd.scan.BaseScanActivity2

class ExpirationFocusListener(val variant: Int, val editText: EditText, val owner: BaseScanActivity2) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Variant 0 expects a ReceiptItemsActivity owner and any other value a ResortingActivity,
        // so a mismatched owner throws; losing focus does nothing.
        when (variant) {
            0 -> {
                if (hasFocus) {
                    (owner as ReceiptItemsActivity).showExpirationDatePicker(editText)
                }
            }
            else -> {
                if (hasFocus) {
                    (owner as ResortingActivity).showExpirationDatePicker(editText)
                }
            }
        }
    }
}
