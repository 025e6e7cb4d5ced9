/*
 * Dialog button handler that builds a user login label and opens the print dialog. The label holds
 * a QR payload made from textLeft, the trimmed textRight, a role line and the server base segment.
 * It is offered as three variants, 0, 1 and 2. The activity's keyHeld flag keeps a second click
 * from starting another print.
 */
package com.renvotro.tsd.scan

import android.content.DialogInterface
import app.printer.PrinterCompat
import app.printer2.LabelFormatter
import app.printer2.LabelSupplier
import app.printer2.LoginLabelData
import app.prefs.TsdPrefs
import app.prefs.UrlUtils

/**
 * Печатает этикетку входа пользователя, если печать ещё не запущена.
 */
class PrintLabelClickListener(
    private val activity: BaseScanActivity2,
    private val textLeft: String,
    private val textRight: String,
    private val roleName: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        if (activity.keyHeld) return
        // keyHeld becomes true only when a printer is configured, so without one, later clicks are
        // not blocked.
        activity.keyHeld = PrinterCompat.isPrinterConfigured(activity)
        // A blank role name gives an empty line instead of a bare prefix.
        val role = roleName.trim().let { if (it.isEmpty()) "" else "Роль: $it" }
        val loginData = LoginLabelData(LabelFormatter.qrPayloadFor(textLeft), textRight.trim(), role, UrlUtils.resolveBaseSegment(TsdPrefs(activity).serverUrl, TsdPrefs(activity).wsBaseId).trim())
        val printLabel0 = LabelSupplier(loginData, 0)
        val printLabel1 = LabelSupplier(loginData, 1)
        val printLabel2 = LabelSupplier(loginData, 2)
        val okCallback = ScanActivityPrintCallback(activity)
        PrinterCompat.showPrintDialog(activity, printLabel0, printLabel1, printLabel2, okCallback)
    }
}
