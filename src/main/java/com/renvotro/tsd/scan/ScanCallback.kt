package com.renvotro.tsd.scan

import app.scan.input.TsdHelpers
import com.zebra.adc.decoder.Barcode2DWithSoft

/** Decodes of the soft 2D engine: non-empty text goes to [ScannerController.scanner] on the main thread. */
class ScanCallback : Barcode2DWithSoft.ScanCallback {
    override fun onScanComplete(symbology: Int, length: Int, data: ByteArray?) {
        val text = TsdHelpers.decodeTextBytes(length, data)
        if (text.isNotEmpty()) ScannerController.mainHandler.post(ScanTextNotifier(text, 0))
    }
}
