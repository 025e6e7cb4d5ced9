/*
 * Menu action that flips the ask_copies_before_print preference and saves it with apply. It then
 * redraws section 2131231231 so the new state is shown.
 */
package com.renvotro.tsd

internal class ToggleAskCopiesBeforePrint(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val next = !activity.prefs.isAskCopiesBeforePrint
        activity.prefs.prefs.edit().putBoolean("ask_copies_before_print", next).apply()
        activity.showSection(2131231231)
    }
}
