/*
 * Drives the scanner from a dialog's key events: the first press of key code 139 resets the
 * scanner and its release stops it. Both variants behave identically.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.view.KeyEvent
import com.renvotro.tsd.scan.ScannerController

class ScanKeyListener2(val inventory: InventoryActivity, val variant: Int) : DialogInterface.OnKeyListener {
    override fun onKey(di: DialogInterface, i: Int, event: KeyEvent): Boolean {
        when (variant) {
            0 -> if (i == 139 || i == 139) {
                // Action 0 is KeyEvent.ACTION_DOWN and 1 is ACTION_UP; auto-repeated downs with
                // repeatCount above 0 are ignored.
                if (event.action == 0 && event.repeatCount == 0) {
                    ScannerController.resetScanner()
                } else if (event.action == 1) {
                    ScannerController.stopScanner()
                }
            }
            else -> if (i == 139 || i == 139) {
                if (event.action == 0 && event.repeatCount == 0) {
                    ScannerController.resetScanner()
                } else if (event.action == 1) {
                    ScannerController.stopScanner()
                }
            }
        }
        // Returning true for that key lets the dialog consume it; all other keys pass through.
        return i == 139 || i == 139
    }
}
