package com.renvotro.tsd.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.scan.input.ScanTask

/**
 * Передаёт обработку бродкаста сканера в рабочий поток [ScannerSupport].
 */
class ScanResultReceiver : BroadcastReceiver() {

    /**
     * Work runs off the main thread, one broadcast at a time in arrival order.
     */
    override fun onReceive(context: Context, intent: Intent) {
        ScannerSupport.executor.execute(ScanTask(6))
    }
}
