/*
 * Shared helpers for the scan screens. They turn server replies and exceptions into localized
 * messages, parse series lookups into MatchSet results, size and style dialogs, adjust display
 * density, and build labels, rack lists and filtered number strings. The top-level internal
 * functions do the work, and the TsdHelpers companion forwards to them so callers can reach them
 * through TsdHelpers or its aliases. Error text flows from errorMessage to serverErrorMessage to
 * mapErrorDetail. Both input dialogs call fitDialogWidth after show(). The helpers keep no mutable
 * state of their own, but addOrFindNumber and setGuidAt change the lists passed to them in place.
 */
package app.scan.input

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.TsdPrefs
import app.printer2.LabelData
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.renvotro.tsd.R
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.TopologyCell
import com.renvotro.tsd.net.TopologyRack
import com.renvotro.tsd.net.TopologyRoom
import com.renvotro.tsd.net.TopologySection
import com.renvotro.tsd.net.WarehouseDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.update.UpdateManifest

import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Locale

import org.json.JSONObject

import retrofit2.HttpException

val EMPTY_INTS = intArrayOf()

/**
 * Returns -1 only for an empty list. A partly picked line wins over any untouched one, even an
 * earlier one. With picked/myMax of 5/5, 0/3 and 1/4 the result is 2, not 1. If every line is
 * complete, the result falls back to 0.
 */
internal fun findFirstIncompleteIndex(lines: ArrayList<LineRef>): Int {
    if (lines.isEmpty()) return -1
    // The 0.001 margins keep rounding noise in the Double counts from making a finished or
    // untouched line look partial.
    var idx = lines.indexOfFirst { it.picked > 0.001 && it.picked < it.myMax - 0.001 }
    if (idx >= 0) return idx
    idx = lines.indexOfFirst { it.picked < it.myMax - 0.001 }
    return if (idx >= 0) idx else 0
}
/**
 * A null object, or one with neither a matches array nor a non-empty series_guid, gives
 * StepKind.primary. Otherwise the result is a Matches list.
 */
internal fun parseSeriesResponse(p: JsonObject?): MatchSet {
    if (p == null) return StepKind.primary
    val codec = Gson()
    val matches = p.get("matches")
    // An array takes priority even when series_guid is also present. Elements that are not
    // objects, or that Gson decodes to null, are skipped, so the list can be empty.
    if (matches is JsonArray) {
        val list = ArrayList<SeriesDto>()
        matches.forEach { el ->
            val j = el as? JsonObject ?: return@forEach
            val dto = codec.fromJson(j, SeriesDto::class.java)
            if (dto != null) list.add(dto)
        }
        return Matches(list)
    }
    val sg = p.get("series_guid")
    // The is-JsonPrimitive check keeps a JSON null out of asString. Only then is the whole object
    // decoded as one SeriesDto.
    if (sg != null && sg is JsonPrimitive) {
        val s = sg.asString
        if (s.isNotEmpty()) {
            val dto = codec.fromJson(p, SeriesDto::class.java)
            return Matches(listOf(dto))
        }
    }
    return StepKind.primary
}

/**
 * A null or blank body gives err_server_unknown. A JSON body uses its "error" field. A body that
 * is not a JSON object, or has no error field, is used as raw text. For example,
 * {"error":"series_not_available: 77"} maps to toast_series_not_available with "77", while "Bad
 * gateway" becomes transfer_send_failed with that text.
 */
internal fun serverErrorMessage(context: Context, body: String?): String {
    val trimmed = body?.takeIf { it.isNotBlank() }
    val raw: String? = trimmed?.let {
        try {
            JSONObject(it).optString("error", "").ifEmpty { it }
        } catch (_: Exception) {
            it
        }
    }
    // Because ifEmpty falls back to the body itself, raw is empty here only when the body was null
    // or blank.
    if (raw.isNullOrEmpty()) {
        return context.getString(R.string.err_server_unknown)
    }
    val mapped = mapErrorDetail(raw)
    return if (mapped != null) {
        context.getString(mapped.first, mapped.second)
    } else {
        context.getString(R.string.transfer_send_failed, raw)
    }
}

/**
 * Clears the version text and colors it as a status flag. It uses the error color when the
 * manifest stored under update_latest_json parses and its versionCode exceeds the installed one.
 * Otherwise it uses the theme's normal color.
 */
internal fun applyUpdateStatusColor(root: View?) {
    val tv = root?.findViewById<TextView>(R.id.tsdVersionTxt) ?: return
    tv.text = ""
    val ctx = tv.context
    val m: UpdateManifest? = try {
        val json = TsdPrefs(ctx).prefs.getString("update_latest_json", "")
        val parsed = util.FileUtils.parseManifest(json ?: "")
        val installed = try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
        } catch (_: PackageManager.NameNotFoundException) { 0 }
        if (parsed != null && parsed.versionCode > installed) parsed else null
    } catch (_: Exception) { null }
    if (m != null) {
        tv.setTextColor(ContextCompat.getColor(ctx, R.color.tsd_update_error))
    } else {
        val tv2 = TypedValue()
        // With resolveRefs true, a nonzero resourceId means the attribute points at a color
        // resource. Otherwise data holds the literal color value. An unresolved attribute falls
        // back to tsd_status_label.
        val normal = if (!ctx.theme.resolveAttribute(R.attr.tsdUpdateNormal, tv2, true)) {
            ContextCompat.getColor(ctx, R.color.tsd_status_label)
        } else {
            val resId = tv2.resourceId
            if (resId != 0) ContextCompat.getColor(ctx, resId) else tv2.data
        }
        tv.setTextColor(normal)
    }
}

internal fun applyUpscaledTextStyle(rootView: View?) {
    // A missing view, or one that is not a TextView, makes this a no-op.
    val tv = (rootView?.findViewById<View>(R.id.baseScanVersionTxt) as? TextView) ?: return
    val ctx = tv.context
    if (!isUpscaleProfile(ctx)) return
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is used in pixels and scaled to 72%.
    // A 20 px dimension becomes 14.4 px.
    tv.setTextSize(0, tv.resources.getDimension(R.dimen.base_scan_version_text_size) * 0.72f)
    tv.setTypeface(tv.typeface, Typeface.BOLD)
    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.tsd_status_neutral))
}

/**
 * A matching build model or device name returns true at once. Otherwise the global setting
 * tsd_upscale_profile must equal "1". Any exception while reading it gives false.
 */
internal fun isUpscaleProfile(context: Context): Boolean {
    val model = Build.MODEL
    val device = Build.DEVICE
    if (model?.contains("", ignoreCase = true) == true || device?.equals("", ignoreCase = true) == true) return true
    return try {
        Settings.Global.getString(context.contentResolver, "tsd_upscale_profile") == "1"
    } catch (_: Throwable) {
        false
    }
}

/**
 * Rewrites the resources' densityDpi so that the shorter real screen side spans about 320 dp, or a
 * fixed 280 dpi on the upscale profile. It also forces fontScale to 1 whenever it updates.
 */
internal fun applyDensityFix(base: Context) {
    try {
        val manager = base.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        val display = manager?.defaultDisplay ?: return
        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)
        val minSide = Math.min(metrics.widthPixels, metrics.heightPixels)
        val configDpi = base.resources.configuration.densityDpi
        val metricsDpi = base.resources.displayMetrics.densityDpi
        // A zero metrics density is ignored. Otherwise the smaller of the two reported densities
        // is taken as the baseline.
        val reportedDpi = if (metricsDpi > 0) Math.min(configDpi, metricsDpi) else configDpi
        val upscale = isUpscaleProfile(base)
        // Density that makes the shorter screen side about 320 dp; null when the reported one is close enough
        val targetDpi: Int? = if (minSide > 0 && reportedDpi > 0) {
            // For example, a 720 px short side gives 360 dpi. Against a reported 320 dpi that is
            // 12.5% off, so 360 is applied, and 720 × 160 / 360 = 320 dp.
            val raw = if (upscale) 280 else Math.rint(minSide * 160.0 / 320).toInt()
            val clamped = raw.coerceIn(120, 640)
            // Within 5% nothing is changed. A 640 px side reported at 320 dpi gives raw 320, so
            // there is no target.
            if (Math.abs(clamped - reportedDpi).toDouble() / reportedDpi <= 0.05) null else clamped
        } else {
            null
        }
        // A no-op happens only when no new density is needed and the configuration and display
        // metrics already agree.
        if (targetDpi == null && configDpi == metricsDpi) {
            Log.i(
                "DensityFix",
                "no-op: real=" + metrics.widthPixels + "" + metrics.heightPixels + " reportedDpi=" + reportedDpi
            )
            return
        }
        // No new density is needed, but the configuration and metrics disagree. Reapplying the
        // configuration's own dpi with the real metrics brings them back in line.
        if (targetDpi == null) {
            val configuration = Configuration(base.resources.configuration)
            configuration.densityDpi = configDpi
            configuration.fontScale = 1.0f
            base.resources.updateConfiguration(configuration, metrics)
            Log.i("DensityFix", "metrics-only fix: densityDpi=$configDpi")
            return
        }
        val configuration = Configuration(base.resources.configuration)
        configuration.densityDpi = targetDpi
        configuration.fontScale = 1.0f
        base.resources.updateConfiguration(configuration, metrics)
        Log.i(
            "DensityFix",
            "applied: real=" + metrics.widthPixels + "" + metrics.heightPixels + " reportedDpi=" + reportedDpi +
                " -> densityDpi=" + targetDpi +
                " (\u043a\u0430\u043d\u0432\u0430 \u043c\u0438\u043d. \u0441\u0442\u043e\u0440\u043e\u043d\u044b " +
                minSide * 160 / targetDpi + " dp), fontScale=1"
        )
    } catch (e: Throwable) {
        // Any exception is only logged, so startup goes on with the resources as they were.
        Log.i("DensityFix", "skip (safe degrade): $e")
    }
}

/**
 * Maps a server error code to a string resource and its format argument by checking prefixes in
 * order, so the first match wins. The argument is the trimmed text after ':' or '|'. Some branches
 * fall back to the whole detail when that text is empty; others pass an empty string.
 */
internal fun mapErrorDetail(detail: String): Pair<Int, String>? {
    if (detail.startsWith("series_guid_required")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.toast_series_guid_required, p)
    }
    if (detail.startsWith("series_not_available")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.toast_series_not_available, p)
    }
    // This must stay ahead of the plain series_not_found check below, which shares its prefix and
    // would otherwise catch it.
    if (detail.startsWith("series_not_found_in_client_order")) {
        val p = detail.substringAfter("|", "").trim().ifEmpty { detail }
        return Pair(R.string.toast_series_not_in_order, p)
    }
    if (detail.startsWith("client_order_")) {
        val p = detail.substringAfter("|", "").trim().ifEmpty { detail }
        return Pair(R.string.realization_carrier_error, p)
    }
    if (detail.startsWith("transfer_wrong_status")) return Pair(R.string.dl_error_transfer_wrong_status, "")
    // There is no fallback here: "quantity_invalid" without a colon yields an empty argument.
    if (detail.startsWith("quantity_invalid")) return Pair(R.string.quantity_invalid, detail.substringAfter(":", "").trim())
    if (detail.startsWith("transfer_post_failed")) {
        // The argument is taken after '|' and then after ':'. "transfer_post_failed|http:502 Bad"
        // gives "502 Bad". Without a '|', both steps are empty and the whole detail is used.
        val p = detail.substringAfter("|", "").substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.transfer_send_failed, p)
    }
    if (detail.startsWith("feeder_code_required")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.place_unit_cell_not_enough, p)
    }
    if (detail.startsWith("invalid_warehouse")) return Pair(R.string.dl_error_invalid_warehouse, "")
    if (detail.startsWith("series_not_found")) return Pair(R.string.pick_unit_not_found, "")
    if (detail.startsWith("nomenclature_mismatch")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.dl_error_nomenclature_mismatch, p)
    }
    if (detail.startsWith("box_already_placed")) return Pair(R.string.dl_error_box_already_placed, "")
    if (detail.startsWith("box_not_found")) return Pair(R.string.dl_error_box_not_found, "")
    if (detail.startsWith("invalid_box_guid")) return Pair(R.string.dl_error_invalid_box_guid, "")
    if (detail.startsWith("duplicate_series")) return Pair(R.string.dl_error_duplicate_any, detail.substringAfter(":", "").trim())
    if (detail.startsWith("quantity_exceeds_plan")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.dl_error_qty_exceeds, p)
    }
    // Both failure codes share one message.
    if (detail.startsWith("box_post_failed") || detail.startsWith("box_mark_failed")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.dl_error_box_post_failed, p)
    }
    if (detail.startsWith("mixed_nomenclature")) return Pair(R.string.dl_error_mixed_nomenclature, "")
    if (detail.startsWith("nomenclature_unresolved")) {
        return Pair(R.string.dl_error_nomenclature_unresolved, detail.substringAfter(":", "").trim())
    }
    if (detail.startsWith("warehouse_not_ordinal")) return Pair(R.string.dl_error_warehouse_not_ordinal, "")
    if (detail.startsWith("already_tracked")) return Pair(R.string.dl_error_already_tracked, "")
    if (detail.startsWith("carrier_not_dl")) return Pair(R.string.dl_error_carrier_not_dl, "")
    if (detail.startsWith("no_realization")) return Pair(R.string.dl_error_no_realization, "")
    if (detail.startsWith("not_client_order")) return Pair(R.string.dl_error_not_client_order, "")
    if (detail.startsWith("dl_not_configured")) return Pair(R.string.dl_error_not_configured, "")
    if (detail.startsWith("metadata_missing") || detail.startsWith("unsupported_configuration")) {
        return Pair(R.string.dl_error_metadata_missing, "")
    }
    if (detail.startsWith("dl_address_missing")) return Pair(R.string.dl_error_address_missing, "")
    if (detail.startsWith("dl_request_failed")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.dl_error_request_failed, p)
    }
    if (detail.startsWith("apply_failed")) {
        val p = detail.substringAfter(":", "").trim().ifEmpty { detail }
        return Pair(R.string.dl_error_apply_failed, p)
    }
    if (detail.startsWith("disabled")) return Pair(R.string.dl_error_disabled, "")
    if (detail.startsWith("preorder_not_available")) return Pair(R.string.dl_error_preorder_not_available, "")
    if (detail.startsWith("invalid_provisioning_key")) return Pair(R.string.dl_error_invalid_provisioning_key, "")
    // Null makes serverErrorMessage fall back to transfer_send_failed with the raw detail.
    return null
}

/**
 * Decodes a byte buffer as text. Only the first dataLen bytes are used when dataLen is between 1
 * and the array size. A zero, negative or oversized length keeps the whole array. NUL padding is
 * stripped from both ends.
 */
internal fun decodeTextBytes(dataLen: Int, data: ByteArray?): String {
    if (data == null || data.isEmpty()) return ""
    var bytes = data
    if (dataLen in 1..data.size) bytes = bytes.copyOf(dataLen)
    val utf = String(bytes, Charsets.UTF_8).trim('\u0000')
    val alternative = try {
        // If creating this second charset throws, the UTF-8 text serves as both candidates.
        String(bytes, Charset.forName("")).trim('\u0000')
    } catch (_: Exception) {
        utf
    }
    // UTF-8 is kept when it yields at least one letter or digit. Otherwise the second decoding is
    // returned.
    val utfOk = utf.any { it.isLetterOrDigit() }
    return (if (utfOk) utf else alternative).trim()
}

/**
 * Returns the text between the first '{' and the next '}'. Text without braces comes back trimmed
 * but otherwise unchanged. "{AB-12}" gives "AB-12", while "{ x }" keeps the inner spaces.
 */
internal fun stripBraces(value: String): String =
    value.trim().substringAfter("{").substringBefore("}")

/**
 * Empty input never matches, even when both sides are empty. "{ABC}" and "abc" compare equal.
 */
internal fun guidsEqual(a: String, b: String): Boolean {
    if (a.isEmpty() || b.isEmpty()) return false
    return stripBraces(a).equals(stripBraces(b), ignoreCase = true)
}

internal fun buildSeriesItem(
    match: SeriesDto,
    useUid: Boolean,
    useCodes: Boolean,
): LabelData {
    // A missing series number falls back to the series GUID, and a blank full name falls back to
    // the short name.
    val number = match.seriesNumber.ifEmpty { match.seriesGuid }
    val name = match.nomenclatureFullName.trim().ifEmpty { match.nomenclatureName }
    return LabelData(
        nomenclatureGuid = match.nomenclatureGuid,
        nomenclatureName = name,
        seriesNumber = if (number.contains("", ignoreCase = true)) "" else number,
        seriesExpiration = match.seriesExpiration,
        productionDate = "",
        seriesGuid = match.seriesGuid,
        article = if (!useUid && !useCodes) "" else match.article.ifEmpty { "" },
    )
}

/**
 * The view is detached first because a view can have only one parent, and addView would throw
 * otherwise. It fills the width and wraps its height.
 */
internal fun wrapInScrollView(view: View): ScrollView {
    (view.parent as? ViewGroup)?.removeView(view)
    val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
    )
    return ScrollView(view.context).apply { addView(view, params) }
}

internal fun showQuantityDialog(activity: BaseScanActivity2, onConfirm: (Double) -> Unit, onDismiss: () -> Unit) {
    val input = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText("1")
        setSelection(text.length)
        requestFocus()
    }
    // The positive button gets a null listener here and a real one in the show listener below.
    // That way a click with bad input does not close the dialog.
    val dialog = MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.enter_quantity_title)
        .setView(input)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    // This runs on every dismissal, including after a confirmed quantity, so callers see both
    // callbacks in that case.
    dialog.setOnDismissListener { onDismiss() }
    dialog.setOnShowListener {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            val v = input.text.toString().trim().toDoubleOrNull() ?: return@setOnClickListener
            // An unparsable, zero or negative entry is ignored and the dialog stays open.
            if (v <= 0) return@setOnClickListener
            dialog.dismiss()
            onConfirm(v)
        }
    }
    // The soft keyboard opens with the dialog so the preset "1" can be typed over at once.
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    dialog.show()
    // This is called after show() so the window exists and the width is not reset by the dialog's
    // own layout.
    fitDialogWidth(dialog)
}

/**
 * Pads the list with empty strings up to idx, so GUIDs stay index-aligned with their numbers. A
 * negative index or blank GUID changes nothing, so a known GUID is never cleared. With a size-1
 * list and idx 3, two blanks are added before the GUID is appended at index 3.
 */
internal fun setGuidAt(guid: String, idx: Int, arr: MutableList<String>) {
    val g = guid.trim()
    if (idx < 0 || g.isEmpty()) return
    while (arr.size <= idx) arr.add("")
    arr[idx] = g
}

/**
 * Returns the index and whether the number was new. An empty number gives (-1, false). A known
 * number keeps its quantity and only refreshes its GUID. A new one is appended with quantity 1.0,
 * which keeps numbers and qtys the same length. Adding "B" with guid "g" to ["A"] and an empty
 * guids list gives (1, true) and guids ["", "g"].
 */
internal fun addOrFindNumber(
    numbers: MutableList<String>,
    qtys: MutableList<Double>,
    guids: MutableList<String>,
    number: String,
    guid: String,
): Pair<Int, Boolean> {
    if (number.isEmpty()) return Pair(-1, false)
    val idx = numbers.indexOf(number)
    if (idx >= 0) {
        setGuidAt(guid, idx, guids)
        return Pair(idx, false)
    }
    numbers.add(number)
    qtys.add(1.0)
    setGuidAt(guid, numbers.size - 1, guids)
    return Pair(numbers.size - 1, true)
}

/**
 * Keeps only digits and dots, splits each digit run into groups of at most three, and stops after
 * four groups. "1.2345" becomes "1.234.5", and "12a3" becomes "123". Empty segments vanish, so
 * "1..2" becomes "1.2".
 */
internal fun normalizeVersion(raw: String): String {
    val out = ArrayList<String>(4)
    var cur = StringBuilder()
    // Splits the pending digits into groups of up to three and keeps what does not fit
    fun flush() {
        if (cur.isEmpty()) return
        var s = cur.toString()
        while (s.isNotEmpty() && out.size < 4) {
            if (s.length > 3) {
                out.add(s.take(3))
                s = s.substring(3)
            } else {
                out.add(s)
                s = ""
            }
        }
        // Digits left over once four groups exist stay in cur. They only matter to the
        // trailing-dot check below.
        cur = StringBuilder(s)
    }
    for (c in raw) {
        when {
            c in '0'..'9' -> cur.append(c)
            c == '.' -> {
                flush()
                cur = StringBuilder()
            }
        }
        // After four groups, the rest of the input is ignored.
        if (out.size >= 4) break
    }
    flush()
    val joined = out.joinToString(".")
    // A trailing dot survives while fewer than four groups exist, so "1.2." stays "1.2." and
    // typing can continue.
    return if (raw.isNotEmpty() && raw.last() == '.' && out.size < 4 && cur.isEmpty()) "$joined." else joined
}

/**
 * Locale.ROOT keeps the lowercasing independent of the device language, such as Turkish dotted and
 * dotless i.
 */
internal fun normalizeLower(value: String): String =
    value.trim().lowercase(Locale.ROOT)

/**
 * Whole values drop the ".0", so 3.0 gives "3" while 2.5 stays "2.5".
 */
internal fun formatNumber(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

/**
 * Number and expiration are joined when both are present. Otherwise whichever is non-empty is
 * used. With neither, the label falls back to the first 8 characters of the braces-stripped GUID,
 * so "{1A2B3C4D-...}" gives "1A2B3C4D".
 */
internal fun formatEntryLabel(entry: SeriesEntry): String {
    val number = entry.number
    val expiration = entry.expiration
    var label = when {
        number.isNotEmpty() && expiration.isNotEmpty() ->
            number + "" + expiration
        else -> number.ifEmpty { expiration }
    }
    if (label.isEmpty()) label = "" + stripBraces(entry.guid).take(8)
    return label
}

/**
 * The characteristic is appended in brackets and the number or expiration in parentheses, each
 * only when present. "Bolt", "M6", "S1" and "" give "Bolt [M6] (S1)".
 */
internal fun buildItemLabel(
    name: String,
    characteristic: String,
    number: String,
    expiration: String,
): String {
    var label = name.ifBlank { "" }
    if (characteristic.isNotBlank()) label = "$label [$characteristic]"
    val serial = when {
        number.isNotEmpty() && expiration.isNotEmpty() -> number + "" + expiration
        else -> number.ifEmpty { expiration }
    }
    if (serial.isNotEmpty()) label = "$label ($serial)"
    return label
}

/**
 * Works like an input filter: it returns the characters of source[start, end) to accept. The typed
 * text is treated as appended to the end of current. Any other character is dropped.
 */
internal fun filterDecimalInput(
    current: String,
    source: CharSequence,
    start: Int,
    end: Int,
): String {
    val out = StringBuilder()
    val skipIdx = current.indexOf(':', 0, false)
    // Once current has a ':', only digits are accepted, capped at five after the ':' in total.
    // With "12:345", typing "6789" accepts "67".
    if (skipIdx >= 0) {
        var fracTyped = 0
        val fracExisting = current.length - skipIdx - 1
        for (i in start until end) {
            val c = source[i]
            if (c in '0'..'9' && fracExisting + fracTyped < 5) {
                out.append(c)
                fracTyped++
            }
        }
        return out.toString()
    }
    // result tracks the text as if each accepted character were already added, so later checks in
    // the same paste see the earlier ones.
    var inFrac = false
    var fracTyped = 0
    var result = current
    for (i in start until end) {
        val c = source[i]
        if (inFrac) {
            if (c in '0'..'9' && fracTyped < 5) {
                out.append(c)
                fracTyped++
            }
            continue
        }
        when (c) {
            ':' -> {
                out.append(c)
                inFrac = true
            }
            '.' -> {
                val segs = result.split(*charArrayOf())
                // A '.' is accepted only after a non-dot character and while the segment check
                // allows another group.
                if (result.isNotEmpty() && result.last() != '.' && segs.size < 4) {
                    out.append(c)
                    result = result + "."
                }
            }
            in '0'..'9' -> {
                val segs = result.split(*charArrayOf())
                if (segs.size < 4 && segs.last().length == 3) {
                    out.append('.')
                    result = result + "."
                }
                val segs2 = result.split(*charArrayOf())
                if (segs2.size <= 4) {
                    if (segs2.last().length < 3) {
                        out.append(c)
                        result = result + c
                    }
                }
            }
        }
    }
    return out.toString()
}

internal fun fitDialogWidth(dialog: AlertDialog) {
    val window = dialog.window ?: return
    val screenWidth = dialog.context.resources.displayMetrics.widthPixels
    // The dialog takes 98% of the screen width, so 1080 px gives 1058 px. Posting the change
    // delays it until after the dialog's own layout pass.
    val dialogWidth = (screenWidth * 0.98f).toInt()
    window.decorView.post {
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

/**
 * Drops line-only cells and recounts cellsCount as cells with a non-empty position, replacing the
 * incoming count. Racks left without cells are removed before sorting.
 */
internal fun buildRacks(room: TopologyRoom): List<TopologyRack> {
    return room.racks
        .map { rack ->
            val cells = rack.cells.filter { !isEmptyCell(it) }
            TopologyRack(
                name = rack.name,
                cellsCount = cells.withIndex().count { it.value.position.isNotEmpty() },
                cells = cells,
            )
        }
        .filter { it.cells.isNotEmpty() }
        .sortedWith(ScanDefaults.defaultScanOptions)
}

/**
 * Collects the section's own cells, its lines' cells and those lines' rack cells. It then regroups
 * them by trimmed rack name, ignoring where each cell came from, so " A" and "A" merge into one
 * rack. A blank rack name forms its own group.
 */
internal fun groupCellsByRack(section: TopologySection): List<TopologyRack> {
    val directCells = section.cells
    val allLineCells = section.lines.flatMap { line ->
        line.cells + line.racks.flatMap { r -> r.cells }
    }
    val all = directCells + allLineCells
    val byRack = all
        .filter { !isEmptyCell(it) }
        .groupBy { it.rack.trim() }
    val direct = byRack.map { (rackName, cells) ->
        TopologyRack(rackName, cells.count { it.position.isNotEmpty() }, cells)
    }
    return direct
        .filter { it.cells.isNotEmpty() }
        .sortedWith(ScanDefaults.defaultScanOptions)
}

/**
 * True only for a cell that names a line but neither a rack nor a position. A cell with all three
 * blank is not treated as empty.
 */
internal fun isEmptyCell(cell: TopologyCell): Boolean =
    !cell.line.isBlank() &&
        cell.rack.isBlank() &&
        cell.position.isBlank()

/**
 * Empty input gives false. Each row counts as covered by the server fact, plus its own local
 * amount beyond what the server already has for it, plus every positive added quantity. The result
 * is true only when every row reaches its plan within 0.001.
 */
internal fun ArrayList<Position>.isWithinLimits(): Boolean {
    if (isEmpty()) return false
    return all { row ->
        val delta = Math.max(0.0, row.ownLocal - row.serverMine)
        var extra = 0.0
        // Negative added quantities count as zero. For a plan of 10, a fact of 6, own 5 against
        // server 2 (delta 3) and added [1, -2], the row covers exactly 10 and passes.
        for (q in row.addedLocal) extra += Math.max(0.0, (q as Number).toDouble())
        val covered = row.serverFact + (delta + extra)
        Math.min(row.plan, covered) + 0.001 >= row.plan
    }
}

internal fun errorMessage(context: Context, ex: Throwable): String {
    // Network failures get a fixed message. HTTP errors are explained from their body. Anything
    // else shows its message, or a generic text when the message is blank.
    return when (ex) {
        is IOException -> context.getString(R.string.err_network)
        is HttpException -> {
            val body = ex.response()?.errorBody()?.let {
                try {
                    // An error body can be read only once. A read failure gives null, which leads
                    // to err_server_unknown.
                    it.string()
                } catch (_: Exception) {
                    null
                }
            }
            serverErrorMessage(context, body)
        }
        else -> {
            val message = ex.message?.takeIf { it.isNotBlank() }
            if (message == null) {
                context.getString(R.string.transfer_send_unexpected)
            } else {
                context.getString(R.string.transfer_send_failed2, message)
            }
        }
    }
}

/**
 * The match is exact and case-sensitive. Only addressMode "none" goes to the useNone side, and
 * everything else goes to the other. Input order is kept.
 */
internal fun filterWarehousesByMode(list: List<WarehouseDto>, useNone: Boolean): ArrayList<WarehouseDto> {
    val out = ArrayList<WarehouseDto>()
    if (useNone) {
        for (w in list) if (w.addressMode == "none") out.add(w)
    } else {
        for (w in list) if (w.addressMode != "none") out.add(w)
    }
    return out
}

internal fun styleDialog(dialog: AlertDialog) {
    // Buttons are looked up after show(), since AlertDialog creates them then. Any button still
    // missing is skipped.
    fitDialogWidth(dialog)
    val color = ContextCompat.getColor(dialog.context, R.color.tsd_primary)
    for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
        dialog.getButton(which)?.setTextColor(color)
    }
}

internal fun showCopiesDialog(context: Context, onConfirm: (Int) -> Unit, onCancel: () -> Unit) {
    val input = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText("1")
        setSelection(text.length)
    }
    // Wrapping the input in a ScrollView keeps it reachable on short screens.
    val dialog = MaterialAlertDialogBuilder(context)
        .setTitle(R.string.enter_quantity_title)
        .setView(wrapInScrollView(input))
        .setPositiveButton(android.R.string.ok) { _, _ ->
            input.text.toString().trim().toIntOrNull()?.takeIf { it > 0 }?.let(onConfirm)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    // Dismissal always reports; a caller that printed ignores it.
    dialog.setOnDismissListener { onCancel() }
    dialog.show()
    fitDialogWidth(dialog)
}

/**
 * Base of the small result types of this package (OkOutcome, EmptyOutcome, SkipOutcome, FillNumber,
 * ResolveSeries); its companion is the helper set that callers reach as TsdHelpers or DialogUtils.
 */
abstract class TsdHelpers {
    companion object {
        @JvmField val ROOT_CONTENT_IDS = intArrayOf(
            R.id.tab_home, R.id.tab_receiving, R.id.tab_placement, R.id.tab_scan, R.id.tab_profile, R.id.settings,
        )
        /**
         * The fully qualified targets are required because each member has the same name as its
         * top-level function. An unqualified call would resolve to the member itself and recurse.
         */
        fun errorMessage(context: Context, ex: Throwable) = app.scan.input.errorMessage(context, ex)
        fun serverErrorMessage(context: Context, body: String?) = app.scan.input.serverErrorMessage(context, body)
        fun fitDialogWidth(dialog: AlertDialog) = app.scan.input.fitDialogWidth(dialog)
        fun styleDialog(dialog: AlertDialog) = app.scan.input.styleDialog(dialog)
        fun wrapInScrollView(view: View) = app.scan.input.wrapInScrollView(view)
        fun parseSeriesResponse(p: JsonObject?) = app.scan.input.parseSeriesResponse(p)
        fun applyUpdateStatusColor(root: View?) = app.scan.input.applyUpdateStatusColor(root)
        fun applyUpscaledTextStyle(rootView: View?) = app.scan.input.applyUpscaledTextStyle(rootView)
        fun applyDensityFix(base: Context) = app.scan.input.applyDensityFix(base)
        fun isUpscaleProfile(context: Context) = app.scan.input.isUpscaleProfile(context)
        @JvmStatic fun decodeTextBytes(dataLen: Int, data: ByteArray?) = app.scan.input.decodeTextBytes(dataLen, data)
        fun mapErrorDetail(detail: String) = app.scan.input.mapErrorDetail(detail)
        fun guidsEqual(a: String, b: String) = app.scan.input.guidsEqual(a, b)
        fun formatNumber(value: Double) = app.scan.input.formatNumber(value)
        internal fun formatEntryLabel(entry: SeriesEntry) = app.scan.input.formatEntryLabel(entry)
        fun buildItemLabel(name: String, characteristic: String, number: String, expiration: String) =
            app.scan.input.buildItemLabel(name, characteristic, number, expiration)
        fun buildSeriesItem(match: SeriesDto, useUid: Boolean, useCodes: Boolean) =
            app.scan.input.buildSeriesItem(match, useUid, useCodes)
        fun showQuantityDialog(activity: BaseScanActivity2, onConfirm: (Double) -> Unit, onDismiss: () -> Unit) =
            app.scan.input.showQuantityDialog(activity, onConfirm, onDismiss)
        fun showCopiesDialog(context: Context, onConfirm: (Int) -> Unit, onCancel: () -> Unit) =
            app.scan.input.showCopiesDialog(context, onConfirm, onCancel)
        fun addOrFindNumber(numbers: MutableList<String>, qtys: MutableList<Double>, guids: MutableList<String>, number: String, guid: String) =
            app.scan.input.addOrFindNumber(numbers, qtys, guids, number, guid)
        internal fun findFirstIncompleteIndex(lines: ArrayList<LineRef>) = app.scan.input.findFirstIncompleteIndex(lines)
        /**
         * Exposes the extension as a plain call that takes the list as its argument.
         */
        internal fun isWithinLimits(rows: ArrayList<Position>) = rows.isWithinLimits()
        /** GUIDs compared as the merge of a box compares them: trimmed, lowercase. */
        fun normalize(value: String) = normalizeLower(value)
        fun buildRacks(room: TopologyRoom) = app.scan.input.buildRacks(room)
        fun groupCellsByRack(section: TopologySection) = app.scan.input.groupCellsByRack(section)
    }
}

/**
 * This is the same class under a second name, so its companion members are shared and not copied.
 */
typealias DialogUtils = TsdHelpers

/** Outcome of merging a scanned box into the cell count: OkOutcome or EmptyOutcome. */
typealias MergeOutcome = TsdHelpers
