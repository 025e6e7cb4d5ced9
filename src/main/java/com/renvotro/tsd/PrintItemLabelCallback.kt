/*
 * Reports the outcome of printing an item label back to NomenclatureReferenceActivity. Both
 * outcomes clear its printing flag; success shows a short toast, and failure opens
 * PrintErrorDialog with the error kind and message.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

/** Print callbacks for an item label; success shows a toast. */
class PrintItemLabelCallback(private val activity: NomenclatureReferenceActivity) : PrintCallback {
    override fun onSuccess() {
        activity.printing = false
        Toast.makeText(activity, R.string.print_success, Toast.LENGTH_SHORT).show()
    }
    override fun onError(kind: ConnectionError, message: String) {
        activity.printing = false
        PrintErrorDialog.show(activity, kind, message)
    }
}
