/*
 * Print callback for the label of a series added to a box on the receipt screen; a failure opens
 * the shared print error dialog with the connection kind and message.
 */
package com.renvotro.tsd

import app.printer2.ConnectionError
import app.printer2.PrintCallback
import app.printer.PrintErrorDialog

class PackSeriesLabelPrintCallback(
    private val activity: ReceiptItemsActivity
) : PrintCallback {
    /**
     * Success is silent here; only failures show a dialog.
     */
    override fun onSuccess() {}
    override fun onError(kind: ConnectionError, message: String) {
        PrintErrorDialog.show(activity, kind, message)
    }
}
