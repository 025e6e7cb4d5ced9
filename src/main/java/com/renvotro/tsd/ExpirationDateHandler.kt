/*
 * Writes each received date string into the given expiration field, replacing its current text.
 */
package com.renvotro.tsd

import android.widget.EditText

private class ExpirationDateHandler(private val editExpiration: EditText) : (String) -> Unit {
    override fun invoke(date: String) {
        editExpiration.setText(date)
    }
}
