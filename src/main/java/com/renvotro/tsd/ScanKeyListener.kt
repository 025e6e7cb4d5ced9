/*
 * Lets a dialog pass the hardware scan key to ScannerController, so scanning works while the
 * dialog has focus; all other keys are left to the dialog.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.view.KeyEvent
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.scan.ScannerController

class ScanKeyListener(
    private val activity: BaseScanActivity2,
    private val mode: Int
) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Every branch, else included, calls handleScanKey, so the result depends only on keyCode
        // and event.
        return when (mode) {
            0 -> handleScanKey(keyCode, event)
            1 -> handleScanKey(keyCode, event)
            2 -> handleScanKey(keyCode, event)
            3 -> handleScanKey(keyCode, event)
            4 -> handleScanKey(keyCode, event)
            5 -> handleScanKey(keyCode, event)
            else -> handleScanKey(keyCode, event)
        }
    }

    // Key 139 is the hardware scan trigger: pressing starts a scan, releasing stops it
    private fun handleScanKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != 139) {
            return false
        }
        // Checking for repeatCount 0 keeps a held key from resetting the scanner on each
        // auto-repeat. Returning true consumes every action of key 139, repeats included.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            ScannerController.resetScanner()
        } else if (event.action == KeyEvent.ACTION_UP) {
            ScannerController.stopScanner()
        }
        return true
    }
}
