/*
 * Reports the outcome of a print job on the ScanActivity. Either way it clears keyHeld first, then
 * shows an error dialog on failure or a short toast on success.
 */
package com.renvotro.tsd.scan

import android.widget.Toast
import com.renvotro.tsd.R
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

class ScanActivityPrintCallback(private val owner: ScanActivity) : PrintCallback {
    override fun onError(kind: ConnectionError, message: String) {
        owner.keyHeld = false
        PrintErrorDialog.show(owner, kind, message)
    }

    override fun onSuccess() {
        owner.keyHeld = false
        Toast.makeText(owner, R.string.print_sent, Toast.LENGTH_SHORT).show()
    }
}
