/*
 * A Runnable with two jobs, chosen by the constructor used, which sets mode and the order of the
 * shared fields. Mode 0 is a watchdog that closes a Bluetooth socket once a deadline passes and
 * the operation has not finished. Mode 1 applies a license activation result to LicenseActivity.
 * On failure it shows the error; on success it saves the key, code and license data and updates
 * the screen.
 */
package app.printer2

import android.bluetooth.BluetoothSocket
import android.os.SystemClock
import app.license.ActivationResult
import app.prefs.TsdPrefs
import com.renvotro.tsd.license.LicenseActivity
import tasks.CallbackTask
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class DelayedAction private constructor(
    val mode: Int,
    val first: Any?,
    val second: Any?,
    val third: Serializable?,
    val fourth: Any?,
) : Runnable {

    constructor(activity: LicenseActivity, result: ActivationResult, key: String, code: String) :
        this(1, activity, result, key, code)

    /**
     * The watchdog's arguments are stored with the fired flag second and the deadline third, which
     * matches the casts in run.
     */
    constructor(finished: AtomicBoolean, deadline: AtomicLong, watchdogFired: AtomicBoolean, socket: BluetoothSocket) :
        this(0, finished, watchdogFired, deadline, socket)

    override fun run() {
        when (mode) {
            // Сторож: по истечении срока закрывает сокет, если операция не завершилась
            0 -> {
                val finished = first as AtomicBoolean
                val timedOut = second as AtomicBoolean
                val endTime = third as AtomicLong
                val socket = fourth as BluetoothSocket

                // The deadline is read again on every 50 ms poll, so another thread can extend it
                // during the wait. An interrupt ends the wait early but still falls through to the
                // check below.
                while (!finished.get() && SystemClock.elapsedRealtime() < endTime.get()) {
                    try {
                        Thread.sleep(50L)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
                if (!finished.get()) {
                    // The flag is set before the socket is closed, so code that sees the socket
                    // fail afterwards can tell that the watchdog caused it.
                    timedOut.set(true)
                    try {
                        socket.close()
                    } catch (e: IOException) {
                    }
                }
            }
            else -> {
                val activity = first as LicenseActivity
                val result = second as ActivationResult
                val key = third as String
                val code = fourth as String
                // Busy state is cleared first, so the screen is released on both the failure path
                // and the success path.
                activity.setBusy(false)
                if (!result.ok || result.info == null) {
                    activity.showError(
                        activity.getString(
                            2131689798,
                            activity.errorMessage(result.error)
                        )
                    )
                    return
                }
                // Key and code are saved trimmed and uppercased, so " ab12 " is stored as "AB12".
                // After that the license file is stored and the pending license state is reset.
                activity.prefs.prefs.edit()
                    .putString("license_key", key.trim().uppercase())
                    .apply()
                activity.prefs.prefs.edit()
                    .putString(
                        "license_activation_code_plain",
                        code.trim().uppercase()
                    )
                    .apply()
                val prefsRef = TsdPrefs(activity)
                prefsRef.setLicenseFilePlain(result.licenseFile.trim())
                prefsRef.clearLicenseFile()
                prefsRef.setLicenseTerminalJson("")
                prefsRef.setLicensePendingRefresh(false)
                activity.showSuccess(
                    activity.getString(2131689780)
                )
                activity.binding.secondaryButton.visibility = 0
                activity.showLicenseInfo(result.info, 0)
                activity.binding.activateButton.postDelayed(
                    CallbackTask(3, activity),
                    800L)
            }
        }
    }
}
