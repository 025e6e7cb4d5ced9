/*
 * On a dialog button click, turns the picker's day, month and year into a dd.MM.yyyy string for
 * the callback.
 */
package app.scan.input

import android.content.DialogInterface
import widgets.DatePickerDialog
import java.util.Locale

class DatePickerListener(
    private val pickers: DatePickerDialog,
    private val callback: (String) -> Unit
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The month value gets +1, so day 5 with month value 0 formats as "05.01." followed by the
        // four-digit year.
        callback(
            String.format(
        Locale.US,
        "%02d.%02d.%04d",
        pickers.dayPicker.value,
        pickers.monthPicker.value + 1,
        pickers.yearPicker.value
    )
        )
    }
}
