/*
 * Print callback that clears the activity's printing flag on either outcome, then shows a short
 * success toast or passes the error kind and message to the error dialog.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback

class PrintProvisionLabelCallback(
    private val activity: ProvisionedBasesActivity
) : PrintCallback {

    override fun onSuccess() {
        activity.printing = false
        Toast.makeText(
            activity,
            R.string.print_success,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onError(kind: ConnectionError, message: String) {
        activity.printing = false
        PrintErrorDialog.show(activity, kind, message)
    }
}
