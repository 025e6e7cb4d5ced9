/*
 * Invoked as a callback with no arguments; it switches the menu screen to its print section by
 * resource id.
 */
package com.renvotro.tsd

/** Once the printer settings are saved, the print section shows the printer now set. */
class PrinterDialogCallback(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = activity.showSection(R.id.sectionPrint)
}
