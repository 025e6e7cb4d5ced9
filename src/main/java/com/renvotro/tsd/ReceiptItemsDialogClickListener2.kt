/*
 * Handles the OK button of two ReceiptItemsActivity dialogs for one receipt line. Mode 0 parses a
 * received quantity; if it is valid, the line is updated, the list refreshed, the items cached and
 * the count synced with the server. Other modes check that a typed barcode is not already used by
 * another nomenclature. They then look the barcode up on the server, and ApplyBarcodeCallback does
 * the rest.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText

class ReceiptItemsDialogClickListener2(
    val text: EditText,
    val activity: ReceiptItemsActivity,
    val line: ReceiptItemsActivity.ReceiptLine,
    val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                // A comma is accepted as the decimal separator, so "2,5" becomes 2.5. Empty,
                // non-numeric or negative input shows an error and changes nothing; zero is
                // accepted.
                val recv = text.text.toString().replace(",", ".").toDoubleOrNull()
                if (recv == null || recv < 0) {
                    activity.showToast(activity.getString(R.string.scan_invalid_qty))
                    return
                }
                line.received = recv
                activity.refreshList()
                activity.saveItemsCache()
                activity.syncReceivedWithServer()
                activity.showInfoState("${line.displayName}: ${ReceiptItemsActivity.ReceiptLine.formatQty(line.received)} / ${ReceiptItemsActivity.ReceiptLine.formatQty(line.dto.quantity)}")
            }
            else -> {
                val barcode = text.text.toString().trim()
                if (barcode.isNotEmpty()) {
                    // The barcode match ignores case. A line with the same nomenclatureGuid is not
                    // a conflict, so re-entering a line's own barcode passes. Blank input does
                    // nothing.
                    val otherWithSameBarcode = activity.receiptLines.firstOrNull { other ->
                        other.barcode.equals(barcode, ignoreCase = true) && other.dto.nomenclatureGuid != line.dto.nomenclatureGuid
                    }
                    if (otherWithSameBarcode != null) {
                        activity.showToast(activity.getString(2131689523,
                            otherWithSameBarcode.dto.nomenclatureName))
                        return
                    }
                    // Loading is shown until ApplyBarcodeCallback, which gets the line and
                    // barcode, handles the lookup.
                    activity.setLoading(true)
                    val call = activity.apiClient.createService().getNomenclature(
                        activity.prefs.getDecryptedPref("user_token"),
                        barcode
                    )
                    call.enqueue(ApplyBarcodeCallback(activity, line, barcode))
                }
            }
        }
    }
}
