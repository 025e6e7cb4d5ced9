/*
 * Print callback that toasts when all labels are sent and otherwise shows the print error dialog
 * with the connection error kind and message.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

class PickingPlacesActivityPrintPlaceLabelCallback(private val activity: PickingPlacesActivity) : PrintCallback {
    override fun onSuccess() {
        Toast.makeText(activity, R.string.networkPrinter_all_labels_sent, Toast.LENGTH_SHORT).show()
    }

    override fun onError(kind: ConnectionError, message: String) {
        PrintErrorDialog.show(activity, kind, message)
    }
}
