/*
 * Handles the editor action of a text field for one of two screens, chosen by mode: with mode 0 it
 * takes a pack number from a ReceiptItemsActivity field, and with any other mode it passes the
 * search key of a SeriesSearchActivity on.
 */
package com.renvotro.tsd

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.renvotro.tsd.scan.BaseScanActivity2
import util.StringUtils

class EditorActionListener(
    private val activity: BaseScanActivity2,
    private val mode: Int
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (mode) {
            0 -> {
                // This cast throws ClassCastException if mode 0 is paired with another activity.
                // actionId is not checked in this branch, so every editor action submits the
                // field.
                val receiptActivity = activity as ReceiptItemsActivity
                // Missing text becomes an empty string, so the empty check below covers null as
                // well.
                val entered = receiptActivity.packInputField?.text?.toString()?.let { StringUtils.trim(it).toString() } ?: ""
                return if (entered.isEmpty()) {
                    receiptActivity.showToast(receiptActivity.getString(R.string.receipt_pack_empty))
                    receiptActivity.resetPackInput()
                    true
                } else {
                    receiptActivity.packInputField?.setText("")
                    receiptActivity.addPackNumber(entered)
                    true
                }
            }
            else -> {
                val searchActivity = activity as SeriesSearchActivity
                return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchActivity.onSearchSubmitted()
                    true
                } else {
                    // Returning false leaves all other actions to the default handling.
                    false
                }
            }
        }
    }
}
