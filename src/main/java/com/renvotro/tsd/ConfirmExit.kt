package com.renvotro.tsd

import D1.r_2

internal class ConfirmExit(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    /**
     * Nothing exits here; exiting is left to ExitDialogListener once confirmed.
     */
    private fun perform() {
        val builder = r_2(activity)
        builder.h(2131690222)
        builder.d(2131690221)
        builder.e(2131689499, null)
        builder.g(2131690220, ExitDialogListener(activity, 0))
        builder.i()
    }
}
