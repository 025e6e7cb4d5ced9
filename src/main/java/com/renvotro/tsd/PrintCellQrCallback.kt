/*
 * Reports the outcome of a cell QR print job in the topology activity. Success shows a short
 * toast, and an error opens the shared print error dialog with the failure kind and message.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

    class PrintCellQrCallback(
        private val activity: TopologyActivity
    ) : PrintCallback {
        override fun onSuccess() {
            Toast.makeText(activity, R.string.print_sent, Toast.LENGTH_SHORT).show()
        }

        override fun onError(kind: ConnectionError, message: String) {
            PrintErrorDialog.show(activity, kind, message)
        }
    }
