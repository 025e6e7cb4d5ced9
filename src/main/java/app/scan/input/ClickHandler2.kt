/*
 * Click listeners for dialogs. One accepts only a positive whole-number count, then closes its
 * dialog and passes the count on. The other counts quick taps and acts on every third one.
 */
package app.scan.input

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.R
import com.renvotro.tsd.scan.BaseScanActivity2
import kotlin.jvm.internal.Ref
import androidx.appcompat.app.AlertDialog as AppDialog

class ClickHandler2(
    private val input: EditText,
    private val scanner: BaseScanActivity2,
    private val dialog: AppDialog,
    private val callback: (Int) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val raw = input.text.toString()
        // Blank, non-numeric, zero and negative entries all become null; for example " 3 " gives 3
        // and "0" gives null.
        val parsed = raw.trim().toIntOrNull()?.takeIf { it >= 1 }
        if (parsed == null) {
            Toast.makeText(scanner, R.string.dlg_input_count_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog is dismissed only after a valid count; on invalid input this handler leaves
        // it open.
        dialog.dismiss()
        callback(parsed)
    }
}

/** Fires [onTripleTap] on the third tap; after each earlier tap [resetTask] is rescheduled in 600 ms. */
class TripleTapClickHandler(
    private val tapCount: Ref.IntRef,
    private val handler: Handler,
    private val resetTask: Runnable,
    private val onTripleTap: () -> Unit
) : View.OnClickListener {

    override fun onClick(v: View?) {
        tapCount.element++
        handler.removeCallbacks(resetTask)
        // Reaching three clears the counter, so the next tap starts a new sequence; the pending
        // reset was already removed above.
        if (tapCount.element >= 3) {
            tapCount.element = 0
            onTripleTap()
        } else {
            handler.postDelayed(resetTask, 600L)
        }
    }
}
