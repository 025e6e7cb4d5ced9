/*
 * Both outcomes only show feedback on activity. A failure passes the error kind and detail
 * unchanged to PrintErrorDialog.show, which skips a finishing activity and titles the dialog by
 * the kind.
 */
package app.tasks

import android.app.Activity
import android.widget.Toast
import app.prefs.TsdPrefs
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.PrintCallback
import com.renvotro.tsd.R

/** Result of a diagnostic print from the printer settings: a toast on success, the print-error dialog on failure. */
class RegexMatch(val prefs: TsdPrefs, val mode: Int, val activity: Activity) : PrintCallback {
    override fun onSuccess() {
        Toast.makeText(activity, R.string.print_sent, Toast.LENGTH_SHORT).show()
    }

    override fun onError(error: ConnectionError, message: String) {
        PrintErrorDialog.show(activity, error, message)
    }
}
