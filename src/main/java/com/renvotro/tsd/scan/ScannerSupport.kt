/*
 * Process-wide holder of scanner state: the listener, the scan manager, the broadcast receiver,
 * the last decode result, a main-thread handler and a single-thread executor. The executor runs
 * queued scan tasks one at a time, off the main thread.
 */
package com.renvotro.tsd.scan

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import device.common.DecodeResult
import device.sdk.ScanManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ScannerSupport {

    /**
     * Volatile, so a value written on one thread is seen by the executor thread and the main
     * thread.
     */
    @Volatile var scanListener: ((String) -> Unit)? = null
    @Volatile @JvmField var scanManager: ScanManager? = null

    var appContext: Context? = null
    var scanReceiver: ScanResultReceiver? = null
    @JvmField var lastResult: DecodeResult? = null

    private val SUPPORTED_MANUFACTURERS = setOf("POINTMOBILE")

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A case-sensitive substring test on the device manufacturer string.
     */
    fun isSupportedDevice(): Boolean =
        SUPPORTED_MANUFACTURERS.any { Build.MANUFACTURER.contains(it) }
}
