/*
 * Confirms a quantity typed into a receipt dialog. Without series mode, it records the amount on
 * the line, saves and syncs it, prints any queued series label, then either reopens the series
 * dialog or closes the dialogs. In series mode, it finds the series GUID for the entry's
 * expiration and passes the quantity to confirmSeriesQuantity, first asking ensureSeriesGuid for a
 * GUID when none is known.
 */
package com.renvotro.tsd

import android.app.Dialog
import android.content.DialogInterface
import android.widget.EditText

class ReceiptQuantityConfirmListener(
    private val quantityInput: EditText,
    private val activity: ReceiptItemsActivity,
    private val seriesMode: Boolean,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val seriesGuidForEntry: String,
    private val seriesExpiration: String,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val input = quantityInput
        val act = activity
        val ln = line
        val guidHint = seriesGuidForEntry
        val exp = seriesExpiration
        // Commas are read as decimal points, so "2,5" gives 2.5. Text that still doesn't parse, or
        // a negative number, is rejected with a toast and nothing else changes; zero is accepted.
        val qty = input.text.toString().replace(",", ".").toDoubleOrNull()
        if (qty == null || qty < 0) {
            act.showToast(act.getString(R.string.scan_invalid_qty))
        } else if (!seriesMode) {
            ln.received = qty
            act.refreshList()
            act.saveItemsCache()
            act.syncReceivedWithServer()
            // The queued label request is read and cleared before printing, so it is printed only
            // once.
            val pendingLine = act.pendingLine
            val pendingSeriesRef = act.pendingSeriesRef
            act.pendingLine = null
            act.pendingSeriesRef = null
            if (pendingLine != null && pendingSeriesRef != null) {
                act.printSeriesLabelFields(
                    pendingLine,
                    pendingSeriesRef.seriesGuid,
                    pendingSeriesRef.seriesNumber,
                    pendingSeriesRef.seriesExpiration,
                    pendingSeriesRef.productionDate,
                    null,
                )
            }
            // A series line still short by more than 0.001 reopens the series dialog and returns
            // without closing anything; for example, planned 10 and received 9.5 leaves 0.5. The
            // tolerance stops rounding leftovers from reopening it.
            if (ln.dto.quantity - ln.received > 0.001) {
                if (ln.dto.series) {
                    act.showSeriesDialog(ln)
                    return
                }
            }
            // Otherwise the series dialog and this dialog are closed, and the series dialog
            // reference is cleared.
            val dlg = act.seriesDialog
            dlg?.dismiss()
            act.seriesDialog = null
            (dialog as? Dialog)?.dismiss()
        } else {
            // Series GUID comes from the matching expiration entry, then the hint, then the plan.
            val linked =
                ln.expirationEntries.firstOrNull { it.seriesExpiration == exp }?.seriesGuid
                    ?.takeIf { it.isNotEmpty() }
                    ?: guidHint
                        .takeIf { it.isNotEmpty() }
                    ?: ln.plannedFor(exp)?.seriesGuid.orEmpty()
            // With no GUID from any source, one is requested for the nomenclature and expiration,
            // and QuantityResolvedCallback gets the same line, expiration, quantity and dialog to
            // finish later.
            if (linked.isEmpty()) {
                act.ensureSeriesGuid(
                    ln.dto.nomenclatureGuid,
                    "",
                    exp,
                    QuantityResolvedCallback(act, ln, exp, qty, dialog),
                )
                return
            }
            act.confirmSeriesQuantity(ln, exp, qty, linked, dialog)
        }
    }
}
