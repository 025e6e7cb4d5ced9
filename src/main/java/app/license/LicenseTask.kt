/*
 * Runs license and font work off the main thread, with kind deciding how the three untyped
 * constructor values are used. Kind 0 activates a license and posts the result to the activity's
 * UI thread. Kind 1 takes the current license state object, then either re-activates or queries
 * the status endpoint. It reduces the answer to one outcome state and applies that to TsdPrefs.
 * Any other kind initializes EmojiCompat on a given executor and reports failure to a callback.
 */
package app.license

import android.content.Context
import androidx.emoji2.text.EmojiCompat
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import app.printer2.DelayedAction
import app.prefs.TsdPrefs
import com.renvotro.tsd.license.LicenseActivity
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ServiceHosts
import com.renvotro.tsd.net.httpBody
import com.renvotro.tsd.net.httpCode
import com.renvotro.tsd.net.httpJsonBody
import com.renvotro.tsd.net.httpMediaTypeOrNull
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.Request
import org.json.JSONObject

/**
 * Each kind casts first, second and third differently: kind 0 expects (LicenseActivity, key,
 * code), kind 1 expects (current state, Context, TsdPrefs), and any other kind expects (Context,
 * loader callback, ThreadPoolExecutor). Wrong types throw ClassCastException at run time.
 */
class LicenseTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = first as LicenseActivity
                val key = second as String
                val code = third as String
                val result = PrinterCompat.activateLicense(activity, key, code)
                // Activation ran on this worker thread, so the result, key and code are handed to
                // DelayedAction through runOnUiThread.
                activity.runOnUiThread(DelayedAction(activity, result, key, code))
                return
            }
            1 -> {
                val current = first as PrinterCompat
                val prefs = third as TsdPrefs
                val isLoading = current is Loading
                // Any case not matched below leaves outcome as Pending, which writes nothing to
                // preferences.
                var outcome: PrintErrorDialog = Pending.instance
                val context = second as Context
                if (isLoading) {
                    val storedKey = TsdPrefs(context).prefs.getString("license_key", "") ?: ""
                    val activationCode = PrintErrorDialog.readActivationCode(context)
                    val result: ActivationResult
                    // If the stored key or activation code is missing, no activation is attempted
                    // and the result fails with "not_activated". That error matches no case below,
                    // so outcome stays Pending. Unlike the Ready branch, stored values are passed
                    // on without trimming or uppercasing.
                    if (storedKey.length == 0 || activationCode.length == 0) {
                        result = ActivationResult(false, "", null, "not_activated")
                    } else {
                        result = PrinterCompat.activateLicense(context, storedKey, activationCode)
                    }
                    val licenseFile = result.licenseFile
                    val error = result.error
                    // A success counts only with a non-empty license file, so an ok result with an
                    // empty file is not saved.
                    if (result.ok && licenseFile.length > 0) {
                        outcome = SaveFileState(licenseFile)
                    } else if (error == "license_revoked") {
                        outcome = TerminalState("revoked")
                    } else if (error == "license_expired") {
                        outcome = TerminalState("expired")
                    } else if (error == "unknown_license" || error == "bad_activation_code" || error == "unknown_license_or_code") {
                        outcome = TerminalState("credentials")
                    }
                } else if (current is Ready) {
                    val storedKey = TsdPrefs(context).prefs.getString("license_key", "")
                    val trimmedKey = (storedKey ?: "").trim()
                    val rootLocale = Locale.ROOT
                    // Locale.ROOT keeps uppercasing independent of the device language, so "abc-1"
                    // becomes "ABC-1" on every device.
                    val upperKey = trimmedKey.uppercase(rootLocale)
                    val upperCode = PrintErrorDialog.readActivationCode(context).trim().uppercase(rootLocale)
                    val length = upperKey.length
                    var status = "unavailable"
                    // Without both values no request is sent and status stays "unavailable", which
                    // leaves outcome Pending.
                    if (length != 0 && upperCode.length != 0) {
                        val body = JSONObject()
                        body.put("license_key", upperKey)
                        body.put("activation_code", upperCode)
                        body.put("device_id", PrintErrorDialog.readDeviceId(context))
                        try {
                            val mediaType = httpMediaTypeOrNull("application/json; charset=utf-8")
                            val builder = Request.Builder()
                            builder.url(ServiceHosts.resolve("https://license.example:8083/license/license/status"))
                            val bodyText = body.toString()
                            val requestBody = httpJsonBody(bodyText, mediaType)
                            builder.method("POST", requestBody)
                            val request = builder.build()
                            val clientBuilder = HttpClientFactory.apiBuilder(context)
                            val response = clientBuilder.build().newCall(request).execute()
                            // use closes the response even if reading the body throws; that
                            // exception is caught below, and status stays "unavailable".
                            status = response.use { resp ->
                                val code = httpCode(resp)
                                val responseBody = httpBody(resp)
                                LicenseStatusParser.parseStatus(code, responseBody?.string())
                            }
                        } catch (e: Exception) {
                            // status stays "unavailable" when the request fails
                        }
                    }
                    // "active" and "unavailable" match no case, so outcome stays Pending.
                    // "not_activated" yields Unknown, which only sets the pending-refresh flag.
                    when (status) {
                        "expired" -> outcome = TerminalState("expired")
                        "access_denied" -> outcome = TerminalState("credentials")
                        "not_activated" -> outcome = Unknown.instance
                        "revoked" -> outcome = TerminalState("revoked")
                    }
                }
                if (outcome is SaveFileState) {
                    val file = outcome.file.trim()
                    val targetPrefs = TsdPrefs(context)
                    targetPrefs.setLicenseFilePlain(file)
                    targetPrefs.clearLicenseFile()
                    // Saving a file also resets the terminal JSON to "" and clears pending
                    // refresh, removing what an earlier TerminalState or Unknown outcome wrote.
                    targetPrefs.setLicenseTerminalJson("")
                    targetPrefs.setLicensePendingRefresh(false)
                } else if (outcome is TerminalState) {
                    val reason = outcome.reason
                    val targetPrefs = TsdPrefs(context)
                    // Builds JSON such as {"reason":"expired","atMs":<current ms>} by
                    // concatenation; LicenseReasonParser.reasonPattern matches this "reason"
                    // field.
                    targetPrefs.setLicenseTerminalJson("{\"reason\":\"" + reason + "\",\"atMs\":" + System.currentTimeMillis() + "}")
                } else if (outcome is Unknown) {
                    // Unknown writes through the prefs object passed in as third rather than a new
                    // TsdPrefs(context).
                    prefs.setLicensePendingRefresh(true)
                } else {
                    val isPending = outcome is Pending
                }
                return
            }
            else -> {
                val owner = first as Context
                val callback = second as EmojiCompat.MetadataRepoLoaderCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val config = PrintErrorDialog.getEmojiFontProvider(owner)
                    // Throwing on a null config sends the missing-provider case through the same
                    // catch as any init failure.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    config.setLoadingExecutor(executor)
                    // The config's metadata loader is not public: EmojiCompat loads the font on that
                    // executor itself.
                    EmojiCompat.init(config)
                } catch (e: Throwable) {
                    // The executor is shut down only on failure; on success it stays set as the
                    // config's loading executor.
                    callback.onFailed(e)
                    executor.shutdown()
                }
                return
            }
        }
    }
}
