/*
 * Prints a pack label for a chosen quantity through the printer dialog, then reports the outcome
 * and reopens the receipt's print dialog with the same pending print.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.ReceiptItemsActivity.PendingPackPrint
import app.printer2.ConnectionError
import app.printer2.PackLabelData
import app.printer2.PrintCallback
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat

internal class PackLabelPrint(
    private val activity: ReceiptItemsActivity,
    private val data: PackLabelData,
    private val done: () -> Unit,
    private val pending: PendingPackPrint
) : (Int) -> Unit {
    /**
     * Implementing (Int) -> Unit lets this object be passed wherever a quantity callback is
     * expected.
     */
    override fun invoke(qty: Int) {
        PrinterCompat.showPrinterDataDialog(activity, data, qty, object : PrintCallback {
            override fun onSuccess() {
                // Only success clears the saved pending print; the error path leaves it stored.
                activity.savePendingPackPrint(null)
                done()
                Toast.makeText(activity, R.string.print_success, Toast.LENGTH_SHORT).show()
                activity.showPrintDialog(pending)
            }
            override fun onError(kind: ConnectionError, message: String) {
                // Печать не удалась — снимаем флаг
                done()
                PrintErrorDialog.show(activity, kind, message)
                // Both outcomes call done before reopening the dialog.
                activity.showPrintDialog(pending)
            }
        })
    }
}
