/*
 * Menu action that asks for confirmation before exiting. The negative button only dismisses the
 * dialog, and the positive button hands off to an ExitDialogListener built with 0.
 */
package com.renvotro.tsd

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class ConfirmExit(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(2131690222)
        builder.setMessage(2131690221)
        builder.setNegativeButton(2131689499, null)
        builder.setPositiveButton(2131690220, ExitDialogListener(activity, 0))
        builder.show()
    }
}
