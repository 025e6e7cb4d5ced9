/*
 * Invoked with a copy count for a prepared series label. It opens the label size dialog for that
 * data and count, and reports the print outcome with a short toast or an error dialog.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer2.ConnectionError
import app.printer2.LabelData
import app.printer2.PrintCallback
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat

internal class SeriesLabelPrint(
    private val activity: ReceiptItemsActivity,
    private val data: LabelData
) : (Int) -> Unit {
    override fun invoke(qty: Int) {
        // The chosen copy count goes to the label size dialog; success shows a toast, failure an
        // error dialog.
        PrinterCompat.showLabelSizeDialog(activity, data, qty, object : PrintCallback {
            override fun onSuccess() {
                Toast.makeText(activity, R.string.print_success, Toast.LENGTH_SHORT).show()
            }
            override fun onError(kind: ConnectionError, message: String) {
                // The connection error kind and message are passed through unchanged.
                PrintErrorDialog.show(activity, kind, message)
            }
        })
    }
}
