/*
 * Delivers the text to ScannerController.scanner for mode 0, otherwise to
 * ScannerSupport.scanListener, and skips a null target.
 */
package com.renvotro.tsd.scan

class ScanTextNotifier(private val text: String, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) {
            ScannerController.scanner?.invoke(text)
        } else {
            ScannerSupport.scanListener?.invoke(text)
        }
    }
}
