/*
 * Reports the result of sending place labels to the printer: a long toast on success, or the
 * printer error dialog with the connection error kind and message.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

class PrintPlacesCallback(private val activity: PickingItemsActivity) : PrintCallback {
        override fun onSuccess() = Toast.makeText(activity, activity.getString(R.string.label_printer_sent), Toast.LENGTH_LONG).show()
        override fun onError(kind: ConnectionError, message: String) = PrintErrorDialog.show(activity, kind, message)
    }
