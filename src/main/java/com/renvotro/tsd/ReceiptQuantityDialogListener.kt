/*
 * Validates a whole-number quantity from a series dialog and passes it to callback. On bad input
 * it warns and reopens the dialog through showSeriesQtyDialog with the same label, bounds and
 * callback.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import app.scan.input.PackBufferUtils

class ReceiptQuantityDialogListener(
    private val quantityInput: EditText,
    private val activity: ReceiptItemsActivity,
    private val labelText: String,
    private val lowerBound: Double,
    private val upperBound: Double,
    private val callback: (Double) -> Unit,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val input = quantityInput
        val act = activity
        val label = labelText
        val done = callback
        // Parsed as a Long, so "2.5" or "2,5" is rejected the same way as empty input.
        val valFinal = input.text.toString().toLongOrNull()
        val mn = lowerBound
        val mx = upperBound
        // Zero, negative or unparsable input shows the series_number_empty toast and reopens the
        // dialog.
        if (valFinal != null && valFinal > 0) {
            // Input above upperBound by more than 0.0001 is refused. With upperBound 12, input 13
            // shows the pack-limit toast with the buffer progress, signals scan feedback and
            // reopens the dialog, while 12 calls callback with 12.0.
            if (valFinal > mx + 0.0001) {
                act.showToast(act.getString(R.string.err_pack_limit, PackBufferUtils.formatProgress(act.packBuffer)))
                act.signalScanFeedback()
                act.showSeriesQtyDialog(
                    labelText = label,
                    packRemainingRaw = mn,
                    packPickStep = mx,
                    onConfirmed = done,
                )
            } else {
                done(valFinal.toDouble())
            }
        } else {
            Toast.makeText(
                act,
                R.string.series_number_empty,
                Toast.LENGTH_LONG
            ).show()
            act.showSeriesQtyDialog(
                labelText = label,
                packRemainingRaw = mn,
                packPickStep = mx,
                onConfirmed = done,
            )
        }
    }
}
