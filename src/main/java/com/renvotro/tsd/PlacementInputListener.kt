/*
 * Handles the OK button of placement dialogs: the series mode passes a trimmed series to
 * resolveSeries, and the other mode sets a line's placed quantity. The public constructors differ
 * only in argument order, and that order alone picks the mode. Calling with input, line, activity
 * gives quantity entry, while calling with input, activity, line gives series entry.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText

class PlacementInputListener private constructor(private val activity: PlacementItemsActivity, private val line: PlacementItemsActivity.PlacementLine, private val input: EditText, private val mode: Int) : DialogInterface.OnClickListener {
    constructor(input: EditText, line: PlacementItemsActivity.PlacementLine, activity: PlacementItemsActivity) : this(activity, line, input, OTHER)
    constructor(input: EditText, activity: PlacementItemsActivity, line: PlacementItemsActivity.PlacementLine) : this(activity, line, input, SERIES)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            SERIES -> {
                val series = input.text.toString().trim()
                if (series.isNotEmpty()) {
                    activity.resolveSeries(line, series)
                } else {
                    activity.showToast("Серия не указана")
                }
            }
            else -> {
                val q = input.text.toString().replace(",", ".").toDoubleOrNull()
                // Zero is accepted, so a line can be reset, while negative or unparseable input
                // only shows an error.
                if (q != null && q >= 0.0) {
                    // The filtered list, saved lines and totals are refreshed after the change,
                    // and the line's progress is saved only once placed reaches the required
                    // quantity.
                    line.placed = q
                    activity.refreshFilteredList()
                    activity.saveLines()
                    activity.updateTotals()
                    if (line.placed >= line.dto.quantity) {
                        activity.saveLineProgress(line)
                    }
                } else {
                    activity.showToast(activity.getString(R.string.scan_invalid_qty))
                }
            }
        }
    }

    /**
     * The mode values are private, so callers choose a mode only through constructor argument
     * order.
     */
    private companion object {
        const val SERIES = 0
        const val OTHER = 1
    }
}
