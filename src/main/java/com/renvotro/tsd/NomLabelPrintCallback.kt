/*
 * Reports how a nomenclature label print ended on the receipt screen: a short toast when the
 * printer accepts the job, or the shared print error dialog with the connection error kind and
 * message.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer2.ConnectionError
import app.printer2.PrintCallback
import app.printer.PrintErrorDialog

/**
 * Nomenclature label result: a toast on success, or an error dialog with the connection kind.
 */
class NomLabelPrintCallback(
    private val activity: ReceiptItemsActivity
) : PrintCallback {
    override fun onSuccess() {
        Toast.makeText(activity, R.string.print_success, Toast.LENGTH_SHORT).show()
    }
    override fun onError(kind: ConnectionError, message: String) {
        PrintErrorDialog.show(activity, kind, message)
    }
}
