/*
 * Menu action that flips the ask_qty_after_scan preference and saves it with apply. It then
 * redraws section 2131231231 so the new state is shown.
 */
package com.renvotro.tsd

internal class ToggleAskQtyAfterScan(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val next = !activity.prefs.isAskQtyAfterScan
        activity.prefs.prefs.edit().putBoolean("ask_qty_after_scan", next).apply()
        activity.showSection(2131231231)
    }
}
