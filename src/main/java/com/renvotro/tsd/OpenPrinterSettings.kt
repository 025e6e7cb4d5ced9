/*
 * Menu action that shows the printer settings dialog from PrinterCompat, with a
 * PrinterDialogCallback bound to this activity.
 */
package com.renvotro.tsd

import app.printer.PrinterCompat

internal class OpenPrinterSettings(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = PrinterCompat.showPrinterSettingsDialog(activity, PrinterDialogCallback(activity))
}
