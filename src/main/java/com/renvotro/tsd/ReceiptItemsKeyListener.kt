/*
 * Key listener for ReceiptItemsActivity dialogs that routes keyCode 139 to the scanner. Action 0
 * with repeatCount 0 calls resetScanner, action 1 calls stopScanner, other actions do nothing, and
 * the key is consumed. Modes 0 and 1 behave the same. The remaining mode also consumes keyCodes 23
 * and 66, so the dialog never receives them.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.view.KeyEvent
import com.renvotro.tsd.scan.ScannerController

class ReceiptItemsKeyListener(
    val activity: ReceiptItemsActivity,
    val mode: Int
) : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        when (mode) {
            0 -> {
                if (keyCode != 139) return false
                // Action-0 events repeated while the key is held are consumed without resetting
                // the scanner again.
                if (event.action == 0 && event.repeatCount == 0) {
                    ScannerController.resetScanner()
                } else if (event.action == 1) {
                    ScannerController.stopScanner()
                }
                return true
            }
            1 -> {
                if (keyCode != 139) return false
                if (event.action == 0 && event.repeatCount == 0) {
                    ScannerController.resetScanner()
                } else if (event.action == 1) {
                    ScannerController.stopScanner()
                }
                return true
            }
            else -> {
                // Returning true here swallows these keys before the scanner check runs.
                if (keyCode == 23 || keyCode == 66) return true
                if (keyCode != 139) return false
                if (event.action == 0 && event.repeatCount == 0) {
                    ScannerController.resetScanner()
                } else if (event.action == 1) {
                    ScannerController.stopScanner()
                }
                return true
            }
        }
    }
}
