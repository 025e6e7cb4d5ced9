package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText

/**
 * Save/clear for the quantity dialog. A positive quantity is recorded against the series GUID
 * of the entry, the scanned one or the planned one; without any, the series is resolved first.
 * A quantity of 0.001 or less removes the entry at [index].
 */
internal class QuantityDialogClickListener2(val quantityInput: EditText, val activity: ReceiptItemsActivity, val expiration: ReceiptItemsActivity.ExpirationEntry?, val scannedGuid: String, val label: String, val line: ReceiptItemsActivity.ReceiptLine, val index: Int) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val act = activity
        // A comma decimal separator is accepted: "2,5" parses as 2.5.
        val newQty = quantityInput.text.toString().replace(",", ".").toDoubleOrNull()
        if (newQty == null || newQty < 0.0) {
            act.showToast(act.getString(R.string.scan_invalid_qty))
        } else {
            // Anything up to 0.001 counts as zero, so 0.0005 clears the entry rather than saving
            // it.
            if (newQty > 0.001) {
                // GUID precedence: the entry's own, then the scanned one, then the planned one for
                // this label.
                val current = expiration?.seriesGuid?.takeIf { it.isNotEmpty() }
                    ?: (if (scannedGuid.isNotEmpty()) scannedGuid else line.plannedFor(label)?.seriesGuid ?: "")
                if (current.isNotEmpty()) {
                    act.setExpirationQty(line, label, newQty, current)
                } else {
                    // With no GUID known, the label is split into number and expiration, and the
                    // quantity is applied in the callback once the series exists.
                    val split = act.splitNumberAndExpiration(label)
                    act.ensureSeriesGuid(line.dto.nomenclatureGuid, split.first, split.second, ShowExpirationQtyCorrectionCallback(act, line, label, newQty))
                }
            } else if (index >= 0) {
                line.expirationEntries.removeAt(index)
                // Removing the last entry also clears the line's series expiration.
                if (line.expirationEntries.isEmpty()) {
                    line.seriesExpiration = ""
                }
                act.refreshLineTotals(line)
            }
        }
    }
}
