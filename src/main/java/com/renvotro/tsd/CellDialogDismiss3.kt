/*
 * Wraps an AlertDialog in a function with no arguments that dismisses the dialog each time it is
 * invoked.
 */
package com.renvotro.tsd

import androidx.appcompat.app.AlertDialog as g

    private class CellDialogDismiss3(private val dialog: g) : () -> Unit {
        override fun invoke() {
            dialog.dismiss()
        }
    }
