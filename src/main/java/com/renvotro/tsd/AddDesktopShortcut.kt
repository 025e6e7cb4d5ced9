/*
 * Menu action that, when invoked, hands off to the activity's own addDesktopShortcut method.
 */
package com.renvotro.tsd

internal class AddDesktopShortcut(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = activity.addDesktopShortcut()
}
