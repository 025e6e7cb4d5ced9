package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast

/**
 * Confirms the amount typed into the dialog: a positive whole number is passed to [onConfirm];
 * otherwise a toast is shown and the dialog is opened again with the same label and callback.
 */
class AmountConfirmListener(
    private val input: EditText,
    private val activity: PackAggregationActivity,
    private val labelText: String,
    private val scanGtin: Double,
    private val onConfirm: (Double) -> Unit
) : DialogInterface.OnClickListener {
    @Override
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Decimals, blanks and values beyond the Long range parse to null; for example "2.5" is
        // rejected.
        val value = input.text.toString().toLongOrNull()
        if (value != null && value > 0) {
            onConfirm(value.toDouble())
        } else {
            Toast.makeText(activity, R.string.tsd_invalid_amount, Toast.LENGTH_LONG).show()
            // Reopens the dialog, so the user is asked again until a valid amount is entered or
            // the dialog is cancelled.
            activity.showQuantityDialog(labelText, scanGtin, onConfirm)
        }
    }
}
