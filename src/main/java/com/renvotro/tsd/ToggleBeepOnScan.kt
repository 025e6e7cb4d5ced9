/*
 * Menu action that flips beep_on_scan and redraws section 2131231231. An unset value reads as
 * true, so the first toggle turns beeping off.
 */
package com.renvotro.tsd

internal class ToggleBeepOnScan(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val sp = activity.prefs.prefs
        val next = !sp.getBoolean("beep_on_scan", true)
        sp.edit().putBoolean("beep_on_scan", next).apply()
        activity.showSection(2131231231)
    }
}
