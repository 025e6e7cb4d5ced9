/*
 * Carries out one deferred task picked by kind, casting target and arg to what that kind needs.
 * Kind 1 gives listeners new badges. Kind 2 sends a license deactivation request and passes the
 * result to kind 3 through runOnUiThread, so the screen is only touched on the UI thread. Kind 3
 * ends the busy state and then either wipes the stored license data and resets the form, or shows
 * the error. Any other kind does nothing.
 */
package app.tasks

import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import app.license.ActivationResult
import app.prefs.BadgeListener
import app.prefs.TabBadges
import app.prefs.TsdPrefs
import app.printer.PrinterCompat
import app.printer.PrintErrorDialog
import com.renvotro.tsd.R
import com.renvotro.tsd.license.LicenseActivity
import org.json.JSONObject

// Runs one of several small deferred tasks, chosen by kind.
class TaskRunnable(
    val target: Any,
    val kind: Int,
    val arg: Any
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> {
                val listeners = target as ArrayList<BadgeListener>
                val badges   = arg as TabBadges

                for (l in listeners)
                {
                    // Each listener is guarded separately, so one that throws is logged and the
                    // rest still get the badges.
                    try {
                        l.onBadgesChanged(badges)
                    }
                    catch (ex: Exception) {
                        Log.w("WHS_Badges", "listener error: ${ex.message}")
                    }
                }
            }
            2 -> {
                val activity = target as LicenseActivity
                val key = arg as String
                val code = PrintErrorDialog.readActivationCode(activity)
                val body = JSONObject()
                // Key and code are trimmed and uppercased, so stray spaces or lower case typed by
                // the user give the same request.
                body.put("license_key", key.trim().uppercase())
                body.put("activation_code", code.trim().uppercase())
                val p = TsdPrefs(activity)
                var deviceId = p.getDeviceId()
                // The device id is read from prefs first; if none is stored, the Android ID, then
                // Build.SERIAL, then "unknown" is used and saved for later requests.
                if (deviceId.isEmpty()) {
                    deviceId = Settings.Secure.getString(activity.contentResolver, "android_id") ?: Build.SERIAL ?: "unknown"
                    p.setDeviceId(deviceId)
                }
                body.put("device_id", deviceId)
                val base = "https://licensing.example:8083/license/license"
                val result = PrinterCompat.postLicenseRequest(activity, "$base/deactivate", body)
                activity.runOnUiThread(TaskRunnable(activity, 3, result))
            }
            3 -> {
                val activity = target as LicenseActivity
                val result = arg as ActivationResult
                activity.setBusy(false)
                if (result.ok) {
                    // On success all seven stored license entries are removed in a single apply
                    // before the inputs are cleared.
                    TsdPrefs(activity).prefs.edit()
                        .remove("license_file_plain")
                        .remove("license_activation_code_plain")
                        .remove("license_terminal_json")
                        .remove("license_pending_refresh")
                        .remove("license_file")
                        .remove("license_activation_code")
                        .remove("license_key")
                        .apply()
                    activity.binding.companyInput.setText("")
                    activity.binding.licenseKeyInput.setText("")
                    activity.showInfo(activity.getString(R.string.license_deactivated))
                    activity.binding.secondaryButton.visibility = View.GONE
                    activity.binding.activateButton.text = activity.getString(R.string.activate)
                } else {
                    activity.showError(activity.getString(R.string.license_deactivate_failed, activity.errorMessage(result.error)))
                }
            }
        }
    }
}
