/*
 * Writes the chosen date string into the target EditText as its text.
 */
package com.renvotro.tsd

import android.widget.EditText

internal class ShowExpirationDatePickerCallback(
    private val target: EditText
) : (String) -> Unit {
    override fun invoke(date: String) {
        target.setText(date)
    }
}
