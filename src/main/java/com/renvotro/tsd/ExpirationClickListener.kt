/*
 * On click, opens the resorting screen's expiration date picker for the bound input field, and
 * both mode branches make the same call.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText

internal class ExpirationClickListener(
        private val activity: com.renvotro.tsd.ResortingActivity,
        private val expirationInput: EditText,
        private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.showExpirationDatePicker(expirationInput)
            else -> activity.showExpirationDatePicker(expirationInput)
        }
    }
}
