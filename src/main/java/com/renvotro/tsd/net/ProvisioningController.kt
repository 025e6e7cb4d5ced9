/*
 * Accepts a scanned "admin:" command carrying JSON settings, applies it, and registers the device
 * with the server. handle parses the QR into AdminQr and compares the stored server URL with the
 * QR URL. On a base change it wipes the previous base's preferences and nomenclature files, then
 * saves the QR settings and starts an asynchronous registration. The busy flag makes handle ignore
 * further scans until the registration callback runs. A successful registration stores the token,
 * records the base in the provisioned list, and may restart the UI at LoginActivity.
 */
package com.renvotro.tsd.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import app.prefs.ProvisionedBase
import app.prefs.TsdPrefs
import app.prefs.UrlUtils
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.printer.PrinterCompat
import app.scan.input.TsdHelpers
import com.renvotro.tsd.LoginActivity
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Контроллер приёма QR-провизионинга (admin:-команды).
 * Управляет флагом занятости (busy), сбросом данных при смене базы,
 * сохранением настроек из QR и регистрацией устройства.
 */
class ProvisioningController(context: Context) {

    /**
     * Delivered to handle's onResult once the registration request finishes; it is never produced
     * for rejected or ignored scans.
     */
    sealed class Result {
        data class Registered(val decision: ProvisioningDecision) : Result()
        data class RegisterFailed(val errorText: String) : Result()
    }

    /** Результат приёма QR-строки (что случилось с самой командой, без запроса регистрации). */
    enum class HandleOutcome { IGNORED_BUSY, REJECTED_INVALID, PROCESSING }

    /**
     * The application context lets startActivity be called without an Activity, which is why
     * NEW_TASK is required below.
     */
    private val appContext = context.applicationContext
    private val prefs = TsdPrefs(appContext)
    private val apiClient = ApiClient(prefs)
    /**
     * True from the start of a registration until its callback runs; while set, handle returns
     * IGNORED_BUSY without looking at the input.
     */
    private var busy = false

    /** Переход на экран входа в новой задаче с очисткой прежней. */
    private fun goToLoginClearingTask() {
        // CLEAR_TASK drops every existing activity, so the login screen becomes the only screen of
        // a fresh task.
        val intent = Intent(appContext, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        appContext.startActivity(intent)
    }

    private fun registerDevice(qr: AdminQr, decision: ProvisioningDecision, onResult: (Result) -> Unit) {
        val request = RegisterDeviceRequest(
            deviceId = prefs.getDeviceId(),
            deviceName = Build.MODEL ?: "TSD",
            provisioningKey = qr.key
        )

        apiClient.createService().registerDevice(request).enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                val body = response.body()
                // Success needs a 2xx status, a body and a non-empty token; a 2xx with an empty
                // token falls through to RegisterFailed.
                if (response.isSuccessful && body != null && body.accessToken.isNotEmpty()) {
                    prefs.setEncryptedPref("device_token", body.accessToken)
                    // The base is added to the provisioned list only after a successful
                    // registration, stamped with the current time.
                    val updated = UrlUtils.upsertProvisioned(
                        PrinterCompat.loadProvisionedBases(prefs),
                        ProvisionedBase(qr.url, qr.key, qr.wsToken, qr.proxy, qr.base, System.currentTimeMillis())
                    )
                    PrinterCompat.persistProvisionedBases(prefs, updated)
                    onResult(Result.Registered(decision))
                } else {
                    onResult(Result.RegisterFailed(apiClient.parseError(response.errorBody()?.string())))
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                // Covers transport failures where no HTTP response arrived at all.
                onResult(Result.RegisterFailed(TsdHelpers.errorMessage(appContext, t)))
            }
        })
    }

    /**
     * Runs before registration, so the QR settings stay stored even if registration then fails.
     */
    private fun saveProvisioningData(qr: AdminQr) {
        prefs.serverUrl = qr.url
        // Пустой login/pwd иначе стёр бы сохранённые значения.
        prefs.setEncryptedPref("basic_login", resolveCredential(qr.login, prefs.getDecryptedPref("basic_login")))
        prefs.setEncryptedPref("basic_password", resolveCredential(qr.pwd, prefs.getDecryptedPref("basic_password")))
        prefs.setEncryptedPref("provisioning_key", qr.key)
        prefs.setEncryptedPref("ws_token", qr.wsToken)
        prefs.prefs.edit().putString("ws_proxy_url", qr.proxy.trim()).apply()
        // The base id is normalised, so " Main " is stored as "main".
        prefs.prefs.edit().putString("ws_base_id", qr.base.trim().lowercase()).apply()

        // A device id is assigned only once. It tries ANDROID_ID first, then Build.SERIAL, then
        // "unknown".
        if (prefs.getDeviceId().isEmpty()) {
            val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            prefs.setDeviceId(androidId ?: Build.SERIAL ?: "unknown")
        }
    }

    /**
     * Принимает сырую строку сканера. Обрабатывает admin:-команду целиком:
     * сброс данных предыдущей базы при её смене, сохранение данных, регистрация.
     * [onResult] зовётся после регистрации; переход на вход выполняется
     * автоматически, если это разрешает [shouldAutoNavigate] для [policy].
     */
    fun handle(barcode: String, policy: ProvisioningNavigationPolicy, onResult: (Result) -> Unit): HandleOutcome {
        // Checked before any parsing, so every scan during a registration is ignored, valid or
        // not.
        if (busy) return HandleOutcome.IGNORED_BUSY
        val raw = barcode.trim()
        // The prefix match is case-sensitive after trimming, so "ADMIN:{...}" is rejected.
        if (!raw.startsWith(ADMIN_PREFIX)) return HandleOutcome.REJECTED_INVALID
        val qr = parseAdminQr(apiClient.gson, raw.removePrefix(ADMIN_PREFIX).trim())
            ?: return HandleOutcome.REJECTED_INVALID

        // Must run before saveProvisioningData, which overwrites serverUrl with the QR URL.
        val decision = ProvisioningDecision.of(prefs.serverUrl, qr.url)
        // Only BASE_CHANGED clears data; FRESH and SAME_BASE keep the session, caches and proxy
        // settings.
        if (decision == ProvisioningDecision.BASE_CHANGED) {
            // Смена базы: сбрасываем сессию, кэши и настройки прокси предыдущей базы.
            prefs.prefs.edit()
                .remove("device_token").remove("user_token").remove("user_guid")
                .remove("user_name").remove("user_role").remove("users_cache")
                .remove("warehouse_guid").remove("warehouse_name")
                .remove("warehouse_addressed").remove("warehouse_unit_name")
                .remove("picking_orders_cache").remove("placement_orders_cache")
                .remove("picking_order_cache").remove("placement_order_cache")
                .remove("receipt_items_cache").remove("scanned_lines_cache")
                .remove("receipt_pack_cache").remove("pending_pack_print")
                .remove("standalone_pack_cache").remove("standalone_pack_pending_print")
                .remove("update_latest_json").remove("update_last_check_ms")
                .remove("feedback_seen_state")
                .remove("feedback_reply_pending").remove("feedback_last_check_ms")
                .remove("ws_proxy_url").remove("ws_base_id")
                .remove("tsd_mode")
                .apply()
            // Номенклатурный справочник лежит в файле — сбрасываем и его.
            val appCtx = prefs.context.applicationContext
            val filesDir = appCtx.applicationContext.filesDir
            // Failures while deleting these files are swallowed, so provisioning continues even if
            // a file cannot be deleted.
            try {
                val nom = File(filesDir, "nomenclature_reference.json")
                nom.delete()
                File(filesDir, "nomenclature_reference.json.sha").delete()
                File(nom.absolutePath + ".tmp").delete()
                File(nom.absolutePath + ".server.tmp").delete()
            } catch (e: Exception) { }
        }
        saveProvisioningData(qr)

        busy = true
        // busy is cleared before onResult, so the caller may accept a new scan from within its
        // result handler.
        registerDevice(qr, decision) { result ->
            busy = false
            onResult(result)
            // Navigation happens only after onResult has run, and only for a successful
            // registration.
            if ((result is Result.Registered) && shouldAutoNavigate(decision, policy)) {
                goToLoginClearingTask()
            }
        }
        return HandleOutcome.PROCESSING
    }

    companion object {
        const val ADMIN_PREFIX = "admin:"

        /**
         * Returns null for malformed JSON, for input that parses to null, such as "null", and for
         * a blank url or key.
         */
        fun parseAdminQr(gson: Gson, raw: String): AdminQr? {
            val qr = try {
                gson.fromJson(raw, AdminQr::class.java)
            } catch (e: JsonSyntaxException) {
                null
            } ?: return null
            if (qr.url.trim().isEmpty() || qr.key.trim().isEmpty()) return null
            return qr
        }

        fun resolveCredential(qrValue: String, storedValue: String): String {
            // A blank QR value keeps the stored one, so ("  ", "old") gives "old". A non-blank
            // value is returned untrimmed, so (" a ", "old") gives " a ".
            return qrValue.takeIf { it.trim().isNotEmpty() } ?: storedValue
        }

        fun shouldAutoNavigate(decision: ProvisioningDecision, policy: ProvisioningNavigationPolicy): Boolean {
            // With STAY_ON_SAME_BASE this is true for FRESH and BASE_CHANGED and false for
            // SAME_BASE. Any other policy always gives false.
            return policy == ProvisioningNavigationPolicy.STAY_ON_SAME_BASE &&
                decision != ProvisioningDecision.SAME_BASE
        }
    }
}
