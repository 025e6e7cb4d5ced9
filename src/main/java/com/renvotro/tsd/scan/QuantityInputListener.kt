/*
 * Dialog button handler that parses the typed quantity into the given line, then redraws the list
 * and saves the lines. Rejected input only shows a toast and leaves the line unchanged.
 */
package com.renvotro.tsd.scan

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.InventoryActivity
import com.renvotro.tsd.R

/** Apply entered quantity and refresh list + persist saved lines. */
internal class QuantityInputListener(
    private val input: EditText,
    private val owner: BaseScanActivity,
    private val line: ScannedLine,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Comma decimals are accepted, so "2,5" parses as 2.5.
        val value = input.text.toString().replace(",", ".").toDoubleOrNull()

        // Инвентаризация допускает 0, остальные режимы требуют > 0.
        if (value == null || !(value > 0.0 || owner is InventoryActivity && value >= 0.0)) {
            Toast.makeText(owner, owner.getString(R.string.scan_invalid_qty), Toast.LENGTH_LONG).show()
            return
        }
        line.quantity = value
        owner.refreshAdapter()
        owner.saveLines()
    }
}
