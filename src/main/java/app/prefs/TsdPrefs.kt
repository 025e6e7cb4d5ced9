/*
 * Wraps one private SharedPreferences file with typed getters and setters for provisioning,
 * session, warehouse, mode, options and license data. When a key is absent, most getters return an
 * empty string or a fixed default rather than null. Secrets pass through CryptoUtils.CryptoHolder,
 * and the token getter can rewrite its own key. Most printer values come from a separate
 * SettingsStore.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.crypto.CryptoUtils
import app.printer2.LabelSize
import app.printer2.SettingsStore
import org.json.JSONArray

class TsdPrefs(val context: Context) {

    /** Настройки принтера этикеток; создаются лениво при первом обращении. */
    private val licenseHolder: Lazy<SettingsStore> = lazy { SettingsStore(context) }
    /**
     * The first read of any printer getter below builds the SettingsStore through this lazy
     * holder, and later reads reuse it.
     */
    val printerSettings: SettingsStore get() = licenseHolder.value

    /**
     * Every write in this class uses apply(), which updates memory at once and saves to disk in
     * the background.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(
        "renvotro_tsd_prefs", Context.MODE_PRIVATE
    )

    // --- Provisioning ---

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) { prefs.edit().putString("server_url", value).apply() }

    /**
     * A missing key and a stored empty string both give an empty string without calling decrypt. A
     * decrypt exception also gives an empty string, so callers can't tell an unreadable value from
     * an unset one.
     */
    fun getDecryptedPref(key: String): String {
        val stored = prefs.getString(key, "") ?: ""
        if (stored.isEmpty()) return ""
        return try {
            CryptoUtils.CryptoHolder.decrypt(context, stored)
        } catch (_: Exception) {
            ""
        }
    }

    /** Шифрует значение и сохраняет его под ключом; пустое значение сохраняется как есть */
    fun setEncryptedPref(key: String, value: String) {
        // Empty input stays empty so that getDecryptedPref can return early on it instead of
        // trying to decrypt it.
        val stored = if (value.isEmpty()) "" else CryptoUtils.CryptoHolder.encrypt(context, value)
        prefs.edit().putString(key, stored).apply()
    }

    /** Токен (ws_token); значение, которое не удалось расшифровать, считается открытым и перешифровывается */
    val wsToken: String
        get() {
            val stored = prefs.getString("ws_token", "") ?: ""
            val decrypt: (String) -> String = { CryptoUtils.CryptoHolder.decrypt(context, it) }
            // A stored value that throws on decrypt comes back unchanged with needsReencrypt set
            // to true. An empty value skips decrypt entirely.
            val (value, needsReencrypt) = if (stored.isEmpty()) {
                "" to false
            } else {
                try {
                    decrypt(stored) to false
                } catch (_: Exception) {
                    stored to true
                }
            }
            // This getter writes to storage: the plain value is saved encrypted, so the next read
            // decrypts it normally. If encryption throws, the write is skipped and the plain value
            // is still returned.
            if (needsReencrypt) {
                try {
                    prefs.edit().putString("ws_token", CryptoUtils.CryptoHolder.encrypt(context, stored)).apply()
                } catch (_: Exception) {}
            }
            return value
        }

    val wsProxyUrl: String
        get() = prefs.getString("ws_proxy_url", "") ?: ""

    val wsBaseId: String
        get() = prefs.getString("ws_base_id", "") ?: ""

    // --- User session ---
    var userGuid: String
        get() = prefs.getString("user_guid", "") ?: ""
        set(value) { prefs.edit().putString("user_guid", value).apply() }

    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(value) { prefs.edit().putString("user_name", value).apply() }

    var userRole: String
        get() = prefs.getString("user_role", "") ?: ""
        set(value) { prefs.edit().putString("user_role", value).apply() }

    /** Header caption of the scan screens: the signed-in user. */
    fun getHeaderCaption(): String = userName

    /**
     * Only user-level keys are removed; the server URL, the device token and warehouse data stay.
     * With user_token gone, isLoggedIn becomes false.
     */
    fun clearUserSession() {
        prefs.edit().remove("user_token").remove("user_guid").remove("user_name").remove("user_role").apply()
    }

    /** Есть адрес сервера, токены устройства и пользователя и GUID пользователя */
    fun isLoggedIn(): Boolean =
        serverUrl.isNotEmpty() && getDecryptedPref("device_token").isNotEmpty() &&
            getDecryptedPref("user_token").isNotEmpty() && userGuid.isNotEmpty()

    // --- Warehouse ---
    val isWarehouseAddressed: Boolean
        get() = prefs.getBoolean("warehouse_addressed", false)

    val warehouseGuid: String
        get() = prefs.getString("warehouse_guid", "") ?: ""

    val warehouseName: String
        get() = prefs.getString("warehouse_name", "") ?: ""

    /**
     * A missing key gives the default empty JSON array, and malformed JSON falls into the catch
     * and gives an empty list.
     */
    fun getStorageAreaGuids(): List<String> {
        val raw = prefs.getString("storage_area_guids", "[]") ?: ""
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Saved as a JSON array string so that getStorageAreaGuids reads the values back in the same
     * order.
     */
    fun setStorageAreaGuids(guids: List<String>) {
        prefs.edit().putString("storage_area_guids", JSONArray(guids).toString()).apply()
    }

    // --- TSD mode ---
    /** Значение, без учёта пробелов по краям равное «Производство», означает production mode, всё остальное — склад */
    fun getTsdMode(): String {
        // Only two values can come back: the first literal when the trimmed stored text equals it,
        // and otherwise the second literal, including when the key is missing.
        val raw = prefs.getString("tsd_mode", "") ?: ""
        return if (raw.trim() == "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0441\u0442\u0432\u043E") "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0441\u0442\u0432\u043E" else "\u0421\u043A\u043B\u0430\u0434"
    }

    /**
     * Relies on getTsdMode returning the exact literal, so a stored value with surrounding spaces
     * still counts.
     */
    fun isProduction(): Boolean = getTsdMode() == "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0441\u0442\u0432\u043E"

    // --- Settings ---
    val isAskCopiesBeforePrint: Boolean
        get() = prefs.getBoolean("ask_copies_before_print", true)

    /** Спрашивать количество после скана */
    val isAskQtyAfterScan: Boolean
        get() = prefs.getBoolean("ask_qty_after_scan", false)

    val isPrintArticleOnLabel: Boolean
        get() = prefs.getBoolean("print_article_on_label", false)

    // --- Printer settings (читаются из SettingsStore) ---
    val labelPrinterType: String
        get() = if (printerSettings.prefs.getString("label_printer_type", null) == "zebra_bluetooth")
            "zebra_bluetooth" else "tspl_network"

    /** Язык сетевого принтера: "tspl" или "zpl" */
    val labelPrinterNetLang: String
        get() = if (printerSettings.prefs.getString("label_printer_net_lang", null) == "zpl") "zpl" else "tspl"

    /**
     * Read from the main preferences file, unlike the nearby printer values, which come from
     * SettingsStore.
     */
    val labelPrinterIp: String
        get() = prefs.getString("label_printer_ip", "") ?: ""

    val labelPrinterMac: String
        get() = printerSettings.prefs.getString("label_printer_bt_mac", "") ?: ""

    /** BT-язык принтера: "cpcl", "zpl" или "epl2" */
    val labelPrinterBtLang: String
        get() = when (printerSettings.prefs.getString("label_printer_bt_lang", null)) {
            "zpl" -> "zpl"; "epl2" -> "epl2"; else -> "cpcl"
        }

    /**
     * Returns a size name, not the stored key: "40x58" gives PORTRAIT, "40x20" gives SMALL, and
     * null or anything else gives LANDSCAPE.
     */
    val labelPrinterFormat: String
        get() {
            val s = printerSettings.prefs.getString("label_printer_format", null)
            return (when (s) {
                "40x58" -> LabelSize.PORTRAIT
                "40x20" -> LabelSize.SMALL
                else -> LabelSize.LANDSCAPE   // прочие значения
            }).sizeName
        }

    val isPortraitLabel: Boolean
        get() = labelPrinterFormat.let {
            // Maps the size name back to a LabelSize before comparing, so the result is true only
            // when the stored format was "40x58".
            when (it) { LabelSize.PORTRAIT.sizeName -> LabelSize.PORTRAIT; LabelSize.SMALL.sizeName -> LabelSize.SMALL; else -> LabelSize.LANDSCAPE }
        } == LabelSize.PORTRAIT

    // --- Scanned lines cache ---
    var scannedLinesCache: String
        get() = prefs.getString("scanned_lines_cache", "{}") ?: ""
        set(value) { prefs.edit().putString("scanned_lines_cache", value).apply() }

    // --- License ---
    fun setUpdateLatestJson(value: String) {
        prefs.edit().putString("update_latest_json", value).apply()
    }

    fun setLicensePendingRefresh(pending: Boolean) {
        prefs.edit().putBoolean("license_pending_refresh", pending).apply()
    }

    /**
     * Removes only license_file and leaves license_file_plain and license_terminal_json in place.
     */
    fun clearLicenseFile() { prefs.edit().remove("license_file").apply() }

    fun getDeviceId(): String = prefs.getString("device_id", "") ?: ""

    fun setDeviceId(value: String) = prefs.edit().putString("device_id", value).apply()

    fun setLicenseFilePlain(value: String) = prefs.edit().putString("license_file_plain", value).apply()

    fun setLicenseTerminalJson(value: String) = prefs.edit().putString("license_terminal_json", value).apply()
}

/**
 * Both names refer to one type and can be used in place of each other.
 */
typealias AppPreferences = TsdPrefs
