/*
 * Once the dialog is shown, attaches the count-checking handler to its positive button.
 */
package app.scan.input

import android.content.DialogInterface
import android.widget.EditText
import com.renvotro.tsd.scan.BaseScanActivity2
import androidx.appcompat.app.AlertDialog as AppDialog

class ConfirmOnShowListener(
    private val input: EditText,
    private val scanner: BaseScanActivity2,
    private val dialog: AppDialog,
    private val callback: (Int) -> Unit
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        // The button exists only after show; a listener set here replaces the default one, which
        // would close the dialog even on bad input.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            ClickHandler2(input, scanner, dialog, callback)
        )
    }
}
