/*
 * Sends a byte payload to a paired printer over an RFCOMM socket. sendJob checks permission,
 * adapter and address in that order. It then connects and writes while a DelayedAction thread
 * watches a 15 s deadline, and the two share the finished and watchdogFired flags and the socket.
 * sendBytes wraps the same job in a BackgroundTask thread with a main-thread Handler.
 */
package app.printer2

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Sends raw printer data to a paired Bluetooth printer over the serial port profile. */
object BluetoothConnector {
    private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Blocking; null on success, else the error kind and its detail. A 15 s watchdog closes a hung socket. */
    @SuppressLint("MissingPermission")
    fun sendJob(context: Context, mac: String, payload: ByteArray): Pair<ConnectionError, String>? {
        if (!BluetoothPermissions.hasBluetoothConnectPermission(context)) {
            return Pair(ConnectionError.NO_PERMISSION, "android.permission.BLUETOOTH_CONNECT")
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) return Pair(ConnectionError.BLUETOOTH_OFF, "bluetooth off")
        val device = try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // reported as DEVICE_NOT_FOUND. The MAC is trimmed first.
            adapter.getRemoteDevice(mac.trim())
        } catch (e: IllegalArgumentException) {
            return Pair(ConnectionError.DEVICE_NOT_FOUND, mac)
        }
        val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT)
        val finished = AtomicBoolean(false)
        val watchdogFired = AtomicBoolean(false)
        // The deadline is measured on elapsedRealtime, which wall-clock changes do not move.
        Thread(DelayedAction(finished, AtomicLong(SystemClock.elapsedRealtime() + 15000), watchdogFired, socket)).start()
        try {
            socket.connect()
            socket.outputStream.write(payload)
            socket.outputStream.flush()
            return null
        } catch (e: IOException) {
            // An IOException after the watchdog fired counts as TIMEOUT, and any other as CONNECT.
            // The detail falls back to the exception's class name.
            return Pair(if (watchdogFired.get()) ConnectionError.TIMEOUT else ConnectionError.CONNECT, e.message ?: e.javaClass.simpleName)
        } finally {
            // Marks the job done for the watchdog however it ended. Errors while closing are
            // ignored.
            finished.set(true)
            try {
                socket.close()
            } catch (e: IOException) {
            }
        }
    }

    /** Sends on a background thread; [callback] runs on the main thread. */
    fun sendBytes(activity: Activity, mac: String, payload: ByteArray, callback: PrintCallback) {
        Thread(BackgroundTask(activity, mac, payload, Handler(Looper.getMainLooper()), callback, 0)).start()
    }
}
