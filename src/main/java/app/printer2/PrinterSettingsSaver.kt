/*
 * Saves the label printer dialog's choices into preferences when its button is clicked. The
 * address field is split at the first colon into a host, which passes through normalizeVersion,
 * and an optional port. The label size, printer type and network language come from the shared Ref
 * holders and are narrowed to fixed values. The Bluetooth MAC and name are written only for a
 * Bluetooth printer type; after that a toast confirms the save and the optional onSaved hook runs.
 */
package app.printer2

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import app.prefs.TsdPrefs
import app.scan.input.normalizeVersion
import com.renvotro.tsd.R
import util.StringUtils
import kotlin.jvm.internal.Ref

internal class PrinterSettingsSaver(
    private val addressField: EditText,
    private val settingsProvider: TsdPrefs,
    private val ipValue: Ref.ObjectRef<String>,
    private val typeValue: Ref.ObjectRef<String>,
    private val langValue: Ref.ObjectRef<String>,
    private val macValue: Ref.ObjectRef<String>,
    private val nameValue: Ref.ObjectRef<String>,
    private val activity: Activity,
    private val onSaved: (() -> Unit)?
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        val text = addressField.text
        val num = text?.toString()?.trim()
        val rawAddr = (num ?: "").trim()
        // Only the first colon splits the text. Without a colon the port is null and later
        // defaults to 9100.
        val idx = rawAddr.indexOf(':')
        val hw = if (idx < 0) {
            val normalizeversion = normalizeVersion(rawAddr)
            Pair(normalizeversion, null)
        } else {
            val substring = rawAddr.substring(idx + 1)
            val sb = StringBuilder()
            // Non-digits after the colon are dropped and at most five digits are kept: "9a1b00"
            // gives 9100, "123456" gives 12345, and an empty result parses to null.
            for (ch in substring) {
                if (ch in '0'..'9') sb.append(ch)
            }
            val digits = sb.toString()
            val parse = digits.take(5).toIntOrNull()
            val substring2 = rawAddr.substring(0, idx)
            val normalizeversion2 = normalizeVersion(substring2)
            Pair(normalizeversion2, parse)
        }
        
        val os = hw.first
        val heightDp = hw.second
        
        val ipVal = ipValue.element
        val settings = settingsProvider.printerSettings
        // Any value other than the two listed sizes falls back to LANDSCAPE.
        val format = when {
            ipVal == "40x58" -> LabelSize.PORTRAIT
            ipVal == "40x20" -> LabelSize.SMALL
            else -> LabelSize.LANDSCAPE
        }

        val editor = settings.prefs.edit()
        val e1 = editor.putString("label_printer_format", format.sizeName)
        // The base key keeps the last non-small size, so choosing SMALL leaves it unchanged.
        if (!format.isSmall()) {
            e1.putString("label_printer_format_base", format.sizeName)
        }
        e1.apply()
        
        val tv2 = typeValue.element
        // Unknown types and languages collapse to the network TSPL values.
        val v2 = if (tv2 == "zebra_bluetooth") "zebra_bluetooth" else "tspl_network"
        val settingsCommand = settingsProvider.printerSettings
        val editorTv2 = settingsCommand.prefs.edit()
        editorTv2.putString("label_printer_type", v2).apply()

        val lv = langValue.element
        val v3 = if (lv == "zpl") "zpl" else "tspl"
        val settingsLv = settingsProvider.printerSettings
        val editorLv = settingsLv.prefs.edit()
        editorLv.putString("label_printer_net_lang", v3).apply()

        val prefs1 = settingsProvider.prefs
        StringUtils.putString(prefs1, "label_printer_ip", os)
        
        val port = if (heightDp != null) {
            // Ports outside 1..65535, such as 99999 or 0, are replaced by 9100.
            if (heightDp in 1..65535) heightDp else 9100
        } else 9100
        
        val prefs2 = settingsProvider.prefs
        val editor2 = prefs2.edit()
        editor2.putInt("label_printer_port", port).apply()

        val settingsBtLang = settingsProvider.printerSettings
        val editorBtLang = settingsBtLang.prefs
        // The Bluetooth language is always stored as cpcl, whatever langValue holds.
        StringUtils.putString(editorBtLang, "label_printer_bt_lang", "cpcl")

        val localPrinterType = settingsProvider.labelPrinterType
        val isBtType = localPrinterType == "zebra_bluetooth"
        // The type is read back through labelPrinterType rather than taken from v2. The MAC and
        // name are stored only when that type is zebra_bluetooth and the MAC is not empty.
        if (isBtType && macValue.element.length > 0) {
            val macVal = macValue.element
            val trimmedMac = macVal.trim()
            
            val settingsBtMac = settingsProvider.printerSettings
            val editorBtMac = settingsBtMac.prefs.edit()
            editorBtMac.putString("label_printer_bt_mac", trimmedMac).apply()

            val btName = nameValue.element
            val trimmedName = btName.trim()
            
            val settingsBtName = settingsProvider.printerSettings
            val editorBtName = settingsBtName.prefs.edit()
            editorBtName.putString("label_printer_bt_name", trimmedName).apply()
        }
        
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(
            activity, R.string.printer_settings_saved, 0
        ).show()
        // onSaved runs only after every preference write above has been issued.
        if (onSaved != null) {
            onSaved.invoke()
        }
    }
}
