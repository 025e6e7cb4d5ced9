/*
 * Turns the stored licence into a gate state and also holds small helpers for print errors and
 * rack names. resolve calls currentState, which checks for a terminal record before it calls
 * cachedLicense. cachedLicense reads the plain preference first, then the encrypted one, and
 * passes the text to parseLicense. resolve may start a licence refresh on a new thread, but it
 * returns the state read before that refresh.
 */
package app.printer

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.license.Allowed
import app.license.Blocked
import app.license.Granted
import app.license.LicenseInfo
import app.license.LicenseReasonParser
import app.license.LicenseTask
import app.license.Loading
import app.license.Ready
import app.prefs.TsdPrefs
import app.printer2.ConnectionError
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.R
import org.json.JSONObject

/**
 * Base of the licence states (Allowed, Granted, Pending, Unknown, Blocked, TerminalState,
 * SaveFileState) and of the login flags; its companion reads the stored licence and shows the
 * print-error dialog.
 */
abstract class PrintErrorDialog {

    companion object {
        /**
         * One day in milliseconds (24 × 60 × 60 × 1000), used to turn graceDays into a time span.
         */
        private const val DAY_MS = 86_400_000L

        /** Print failure: the kind's text as title, the detail below it. */
        @JvmStatic
        fun show(activity: Activity, kind: ConnectionError, message: String) {
            if (activity.isFinishing) return
            // The when has no else branch, so every ConnectionError kind needs a title string
            // here.
            val title = when (kind) {
                ConnectionError.TIMEOUT -> R.string.print_error_timeout
                ConnectionError.REFUSED -> R.string.print_error_refused
                ConnectionError.UNKNOWN_HOST -> R.string.print_error_unknown_host
                ConnectionError.IO -> R.string.print_error_io
                ConnectionError.BLUETOOTH_OFF -> R.string.print_error_bluetooth_off
                ConnectionError.DEVICE_NOT_FOUND -> R.string.print_error_not_found
                ConnectionError.NO_PERMISSION -> R.string.print_error_no_permission
                ConnectionError.CONNECT -> R.string.print_error_connect
            }
            MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        /** The gate state; starts the background licence refresh when one is due. */
        @JvmStatic
        fun resolve(context: Context): PrintErrorDialog {
            val state = currentState(context)
            val prefs = TsdPrefs(context)
            // A pending-refresh flag always asks for the Loading refresh, even for a Blocked
            // state. Otherwise only the two past-refresh states, Granted and Blocked(5), get the
            // Ready refresh.
            val refresh = when {
                prefs.prefs.getBoolean("license_pending_refresh", false) -> Loading.instance
                state is Granted || (state is Blocked && state.reason == 5) -> Ready.instance
                else -> null
            }
            // The refresh runs on a new thread and does not delay the return. The state returned
            // is the one read before the refresh starts.
            if (refresh != null) Thread(LicenseTask(refresh, context.applicationContext, prefs, 1)).start()
            return state
        }

        /**
         * A stored terminal record blocks with its reason; otherwise the cached licence decides:
         * none is 1, past expiry 2, within refreshAfterMs Allowed, within the grace days after it
         * Granted, later 5.
         */
        @JvmStatic
        fun currentState(context: Context): PrintErrorDialog {
            val prefs = TsdPrefs(context).prefs
            val terminal = prefs.getString("license_terminal_json", "") ?: ""
            // A terminal record wins over any cached licence. The first captured group of
            // LicenseReasonParser.reasonPattern gives 2 for "expired" and 3 for "revoked". Any
            // other value, or no match, gives 4.
            if (terminal.isNotEmpty()) {
                return when (LicenseReasonParser.reasonPattern.find(terminal)?.groupValues?.get(1)) {
                    "expired" -> Blocked(2)
                    "revoked" -> Blocked(3)
                    else -> Blocked(4)
                }
            }
            val info = cachedLicense(context) ?: return Blocked(1)
            val now = System.currentTimeMillis()
            // Branch order matters: expiry first, then the refresh window, then grace. A pending
            // refresh moves a licence inside the window from Allowed to Granted. Example with
            // graceDays 3: 2 days past refreshAfterMs gives Granted, and 4 days past gives
            // Blocked(5). If expiresAtMs has also passed, the result is Blocked(2) instead.
            return when {
                now > info.expiresAtMs -> Blocked(2)
                now <= info.refreshAfterMs && !prefs.getBoolean("license_pending_refresh", false) -> Allowed.instance
                now <= info.refreshAfterMs + info.graceDays * DAY_MS -> Granted.instance
                else -> Blocked(5)
            }
        }

        /** The stored licence file, read back; null when none is stored or it does not parse. */
        @JvmStatic
        fun cachedLicense(context: Context): LicenseInfo? {
            val prefs = TsdPrefs(context)
            // The plain copy is preferred. The encrypted copy is decrypted only when the plain one
            // is absent or empty.
            val file = prefs.prefs.getString("license_file_plain", "").orEmpty()
                .ifEmpty { prefs.getDecryptedPref("license_file") }
            return parseLicense(file)
        }

        /** Licence file as the licence server issues it: a JSON object of the licence fields. */
        @JvmStatic
        fun parseLicense(file: String): LicenseInfo? = try {
            // license_key, expires_at_ms and refresh_after_ms are required, because get* throws
            // and the result is then null. The other fields default to empty text or 0. Empty or
            // non-JSON text also gives null.
            val o = JSONObject(file)
            LicenseInfo(
                o.getString("license_key"), o.optString("company"), o.optInt("max_devices"),
                o.optString("device_id"), o.optLong("issued_at_ms"), o.getLong("expires_at_ms"),
                o.getLong("refresh_after_ms"), o.optInt("grace_days"),
            )
        } catch (e: Exception) {
            null
        }

        /**
         * Returns the licence's company name, or the activation code when no licence is stored or
         * its company is empty.
         */
        @JvmStatic
        fun companyName(context: Context): String =
            cachedLicense(context)?.company?.takeIf { it.isNotEmpty() } ?: readActivationCode(context)

        @JvmStatic
        fun readActivationCode(context: Context): String {
            val prefs = TsdPrefs(context)
            return prefs.prefs.getString("license_activation_code_plain", "").orEmpty()
                .ifEmpty { prefs.getDecryptedPref("license_activation_code") }
        }

        /** Generated once (android_id, then the serial, then "unknown") and stored. */
        @JvmStatic
        fun readDeviceId(context: Context): String {
            val prefs = TsdPrefs(context)
            var deviceId = prefs.getDeviceId()
            // Only the first call with nothing stored builds an id. Later calls return the stored
            // id even if android_id changes.
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(context.contentResolver, "android_id") ?: Build.SERIAL ?: "unknown"
                prefs.setDeviceId(deviceId)
            }
            return deviceId
        }

        @JvmStatic
        fun getEmojiFontProvider(context: Context): FontRequestEmojiCompatConfig? = DefaultEmojiCompatConfig.create(context)

        /** Shelf barcode: room name, column and label joined by "-", empty parts left out. */
        @JvmStatic
        fun buildLabel(roomName: String, columnGuid: String, position: String): String =
            listOf(roomName.trim(), columnGuid.trim(), position).filter { it.isNotEmpty() }.joinToString("-")

        @JvmStatic
        fun lastName(names: List<String>): String? = names.lastOrNull()

        /** The name after the last one: its trailing number plus one ("R7" gives "R8"), else a count. */
        @JvmStatic
        fun suggestRackName(names: List<String>): String {
            val last = lastName(names.map { it.trim() }.filter { it.isNotEmpty() }) ?: return "1"
            // The lazy prefix leaves the whole trailing digit run to group 2, so "R07" gives "R8".
            // When the last name has no trailing digits, the count uses the unfiltered list plus
            // one, so ["A", " "] gives "3".
            val match = Regex("^(.*?)(\\d+)$").find(last) ?: return (names.size + 1).toString()
            return match.groupValues[1] + ((match.groupValues[2].toIntOrNull() ?: 0) + 1)
        }
    }
}
