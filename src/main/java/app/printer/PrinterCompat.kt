/*
 * The companion object holds static helpers for three jobs. It posts licence activation JSON to
 * the licence server and turns the reply into an ActivationResult. It keeps the provisioned bases
 * as an encrypted JSON array in prefs, and both loading and saving pass that list through
 * UrlUtils.topRecent. It also drives the label printer: it renders bytes through per-language
 * renderer lambdas and sends them over Bluetooth or to a network socket on a background thread.
 * The settings dialog shares its pending choices with its listeners through Ref.ObjectRef holders,
 * and PrinterSettingsSaver reads them when Save is pressed, so printing only works once those
 * settings make isPrinterConfigured true.
 */
package app.printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.license.ActivationResult
import app.prefs.ProvisionedBase
import app.prefs.SwitchLambda
import app.prefs.TsdPrefs
import app.prefs.UrlUtils
import app.printer2.BluetoothConnector
import app.printer2.BluetoothPermissions
import app.printer2.CheckedSpinnerAdapter
import app.printer2.ConnectionError
import app.printer2.ConnectionTester
import app.printer2.DelayedResultListener
import app.printer2.DevicePickClickListener
import app.printer2.ItemSelectionListener
import app.printer2.LabelData
import app.printer2.LabelSize
import app.printer2.ModeSelectClickListener
import app.printer2.OrderBatchRenderer
import app.printer2.PackLabelData
import app.printer2.PackLabelRenderer
import app.printer2.PlaceLabelData
import app.printer2.PrintCallback
import app.printer2.PrinterSettingsSaver
import app.printer2.PrinterTypeSelectListener
import app.printer2.TestPrintClickListener
import app.printer2.ZplLabelRenderer
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.R
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ServiceHosts
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Base of the licence refresh states (Idle, Loading, Ready); its companion talks to the licence
 * server and drives the label printer: settings dialog, label dialogs, sending.
 */
abstract class PrinterCompat(val value: Int) {

    companion object {
        /**
         * Endpoint paths are appended to this base; activation uses "/activate".
         */
        private const val LICENSE_BASE = "https://licensing.example:8083/license/license"

        // ── Licence server ──

        @JvmStatic
        fun activateLicense(context: Context, key: String, code: String): ActivationResult {
            // The key and the code are trimmed and uppercased before sending, so " ab12 " goes out
            // as "AB12".
            val body = JSONObject()
            body.put("license_key", key.trim().uppercase())
            body.put("activation_code", code.trim().uppercase())
            // The device id goes into the body, so the server sees which device asks for
            // activation.
            body.put("device_id", PrintErrorDialog.readDeviceId(context))
            return postLicenseRequest(context, "$LICENSE_BASE/activate", body)
        }

        /**
         * A 2xx answer is ok and may carry "license_file"; any other answer gives its "error" field
         * (or "http_<code>"), a failed call "network_timeout" or "network_error".
         */
        @JvmStatic
        fun postLicenseRequest(context: Context, url: String, body: JSONObject): ActivationResult = try {
            // The URL passes through ServiceHosts.resolve before the request is built, and the
            // JSON body is sent as UTF-8.
            val request = Request.Builder().url(ServiceHosts.resolve(url))
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // OkHttp's execute blocks the calling thread until the reply arrives, and use closes
            // the response afterwards.
            HttpClientFactory.apiBuilder(context).build().newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not JSON becomes an empty object, so the optString reads below
                // give "" instead of throwing.
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                // isSuccessful means a status from 200 to 299.
                if (resp.isSuccessful) {
                    // A missing "license_file" gives "", which is still stored and passed to
                    // parseLicense as it is.
                    val file = json.optString("license_file")
                    ActivationResult(true, file, PrintErrorDialog.parseLicense(file))
                } else {
                    // A 403 reply without an "error" field yields "http_403".
                    ActivationResult(false, error = json.optString("error").ifEmpty { "http_${resp.code}" })
                }
            }
        } catch (e: SocketTimeoutException) {
            // This catch must come before the IOException one, because SocketTimeoutException is
            // its subclass; in the other order, timeouts would be reported as "network_error".
            ActivationResult(false, error = "network_timeout")
        } catch (e: IOException) {
            // Any other I/O failure, such as a refused connection, ends here; exceptions that are
            // not IOException propagate to the caller.
            ActivationResult(false, error = "network_error")
        }

        /**
         * Trace.isEnabled exists only from API 29, and the && short-circuit keeps it from being
         * called on older devices.
         */
        @JvmStatic
        fun isTraceEnabled(): Boolean = Build.VERSION.SDK_INT >= 29 && Trace.isEnabled()

        // ── Provisioned bases ──

        @JvmStatic
        fun loadProvisionedBases(prefs: TsdPrefs): List<ProvisionedBase> = try {
            // An empty stored value becomes "[]", so a device with nothing stored yields an empty
            // list rather than a parse error.
            val arr = JSONArray(prefs.getDecryptedPref("provisioned_bases").ifEmpty { "[]" })
            // Fields missing from an entry read as "" or 0 through the opt getters, and the parsed
            // list is then cut by UrlUtils.topRecent.
            UrlUtils.topRecent((0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ProvisionedBase(o.optString("url"), o.optString("key"), o.optString("ws_token"),
                    o.optString("proxy"), o.optString("base"), o.optLong("last_used_ms"))
            })
        } catch (e: Exception) {
            // Unreadable JSON, or any other failure while loading, yields an empty list, so
            // callers never see an exception.
            emptyList()
        }

        /**
         * This writes the same keys that loadProvisionedBases reads, so a saved list loads back
         * field for field.
         */
        @JvmStatic
        fun persistProvisionedBases(prefs: TsdPrefs, bases: List<ProvisionedBase>) {
            val arr = JSONArray()
            // topRecent runs before the write as well, so the stored array is already limited the
            // same way a load would limit it.
            for (b in UrlUtils.topRecent(bases)) {
                arr.put(JSONObject().put("url", b.url).put("key", b.key).put("ws_token", b.wsToken)
                    .put("proxy", b.proxy).put("base", b.base).put("last_used_ms", b.lastUsedMs))
            }
            // Only the encrypted form reaches prefs.
            prefs.setEncryptedPref("provisioned_bases", arr.toString())
        }

        // ── Printing ──

        /** Network printers need an IP, Bluetooth ones a chosen device. */
        @JvmStatic
        fun isPrinterConfigured(context: Context): Boolean {
            // Only the type "zebra_bluetooth" needs a MAC; any other type value, including an
            // unset one, counts as a network printer and needs an IP.
            val prefs = TsdPrefs(context)
            return if (prefs.labelPrinterType == "zebra_bluetooth") prefs.labelPrinterMac.isNotEmpty()
            else prefs.labelPrinterIp.isNotEmpty()
        }

        /** Nomenclature label, [copies] times. */
        @JvmStatic
        fun showLabelSizeDialog(activity: Activity, data: LabelData, copies: Int, callback: PrintCallback) {
            // The zpl slot calls this object with the size and casts its result to ByteArray, then
            // repeats that one label.
            val zpl = SwitchLambda(1, data)
            showPrintDialog(activity, ZplLabelRenderer(data, copies, 0), ZplLabelRenderer(data, copies, 1), { size ->
                val one = zpl(size) as ByteArray
                val out = ByteArrayOutputStream()
                // copies below 1 still print one label; copies = 3 writes three identical byte
                // blocks back to back into one job.
                for (i in 0 until copies.coerceAtLeast(1)) out.write(one)
                out.toByteArray()
            }, callback)
        }

        /** Pack label, [copies] times. */
        @JvmStatic
        fun showPrinterDataDialog(activity: Activity, data: PackLabelData, copies: Int, callback: PrintCallback) {
            // The wrapper calls the renderer once per copy inside the loop and concatenates the
            // results, with at least one copy.
            fun times(one: (LabelSize) -> ByteArray): (LabelSize) -> ByteArray = { size ->
                val out = ByteArrayOutputStream()
                for (i in 0 until copies.coerceAtLeast(1)) out.write(one(size))
                out.toByteArray()
            }
            // The renderer numbers 0, 1 and 2 fill the tspl, cpcl and zpl slots of
            // showPrintDialog, in that order.
            showPrintDialog(activity, times(PackLabelRenderer(data, 0)), times(PackLabelRenderer(data, 1)), times(PackLabelRenderer(data, 2)), callback)
        }

        /**
         * Each renderer gets the whole label list as one batch, and nothing is repeated here.
         */
        @JvmStatic
        fun showListDialog(context: Activity, labels: List<PlaceLabelData>, callback: PrintCallback) =
            showPrintDialog(context, OrderBatchRenderer(labels, 0), OrderBatchRenderer(labels, 1), OrderBatchRenderer(labels, 2), callback)

        /**
         * Asks the label size (the saved one preselected) and prints with the renderer of the
         * printer's language: [tspl] or [zpl] on a network printer, [cpcl] over Bluetooth. Without
         * a configured printer the callback gets the error: its screen clears its printing flag and
         * shows the print-error dialog.
         */
        @JvmStatic
        fun showPrintDialog(
            activity: Activity,
            tspl: (LabelSize) -> ByteArray,
            cpcl: (LabelSize) -> ByteArray,
            zpl: (LabelSize) -> ByteArray,
            callback: PrintCallback,
        ) {
            // This check runs before any dialog is built, so an unconfigured printer gets no size
            // prompt, only the callback error.
            if (!isPrinterConfigured(activity)) {
                callback.onError(ConnectionError.DEVICE_NOT_FOUND, activity.getString(R.string.printer_not_configured))
                return
            }
            // Printer type, IP, MAC and language are read again inside the Print handler, from
            // this same prefs object.
            val prefs = TsdPrefs(activity)
            val sizes = LabelSize.values()
            // chosen is -1 when the saved format matches no size name, and then no item starts
            // checked.
            var chosen = sizes.indexOfFirst { it.sizeName == prefs.labelPrinterFormat }
            // chosen is updated on every tap in the list and read only when Print is pressed.
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.label_size_title)
                .setSingleChoiceItems(sizes.map { it.sizeName }.toTypedArray(), chosen) { _, which -> chosen = which }
                .setPositiveButton(R.string.print) { _, _ ->
                    val size = sizes[chosen]
                    // The Bluetooth path always uses the cpcl renderer and hands the callback
                    // straight to BluetoothConnector.
                    if (prefs.labelPrinterType == "zebra_bluetooth") {
                        BluetoothConnector.sendBytes(activity, prefs.labelPrinterMac, cpcl(size), callback)
                    } else {
                        // A network language of "zpl" selects the zpl renderer, and every other
                        // value selects tspl.
                        val bytes = if (prefs.labelPrinterNetLang == "zpl") zpl(size) else tspl(size)
                        // Port 9100 is used when no port has been saved.
                        val port = prefs.prefs.getInt("label_printer_port", 9100)
                        // Rendering happens on the UI thread; ConnectionTester then runs on a new
                        // thread and is given a Handler on the main looper.
                        Thread(ConnectionTester(Handler(Looper.getMainLooper()), prefs.labelPrinterIp, port, bytes, callback)).start()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Printer type, language, label size, IP:port or a paired Bluetooth device. */
        @JvmStatic
        fun showPrinterSettingsDialog(activity: Activity, onSaved: (() -> Unit)?) {
            // Refs hold the dialog's pending choices; listeners write them, and
            // PrinterSettingsSaver reads them when Save is pressed, while Cancel runs no saver.
            val prefs = TsdPrefs(activity)
            val view = activity.layoutInflater.inflate(R.layout.dialog_printer_settings, null)
            // Each ref starts from the saved value, so an untouched field is saved back unchanged.
            val typeRef = Ref.ObjectRef<String>().apply { element = prefs.labelPrinterType }
            val langRef = Ref.ObjectRef<String>().apply { element = prefs.labelPrinterNetLang }
            val formatRef = Ref.ObjectRef<String>().apply { element = prefs.labelPrinterFormat }
            val macRef = Ref.ObjectRef<String>().apply { element = prefs.labelPrinterMac }
            // The Bluetooth name comes from printerSettings' own prefs and is "" when it is
            // missing.
            val nameRef = Ref.ObjectRef<String>().apply { element = prefs.printerSettings.prefs.getString("label_printer_bt_name", "").orEmpty() }
            val networkPanel = view.findViewById<LinearLayout>(R.id.printer_network_panel)
            val bluetoothPanel = view.findViewById<LinearLayout>(R.id.printer_bluetooth_panel)
            val devices = view.findViewById<RadioGroup>(R.id.printer_bt_devices)
            val status = view.findViewById<TextView>(R.id.printer_bt_status)
            val address = view.findViewById<EditText>(R.id.printer_address)
            // The field shows "ip:port", with port 9100 when none is saved; with no IP saved, it
            // stays empty.
            if (prefs.labelPrinterIp.isNotEmpty()) {
                address.setText(prefs.labelPrinterIp + ":" + prefs.prefs.getInt("label_printer_port", 9100))
            }
            // The value list and the label array must be in the same order, since bindSpinner
            // matches them by index; the type listener receives both panels and the device views.
            bindSpinner(view.findViewById(R.id.printer_type), activity, listOf("tspl_network", "zebra_bluetooth"),
                activity.resources.getStringArray(R.array.printer_types).toList(), typeRef,
                PrinterTypeSelectListener(typeRef, listOf("tspl_network", "zebra_bluetooth"), bluetoothPanel, networkPanel,
                    devices, status, activity, macRef, nameRef))
            // The stored values are lowercase, while the spinner shows the uppercase labels.
            val langs = listOf("tspl", "zpl")
            bindSpinner(view.findViewById(R.id.printer_lang), activity, langs, listOf("TSPL", "ZPL"), langRef,
                ItemSelectionListener(langRef, langs, 0))
            // For formats, the stored value and the shown label are the same size name.
            val formats = LabelSize.values().map { it.sizeName }
            bindSpinner(view.findViewById(R.id.printer_format), activity, formats, formats, formatRef,
                ItemSelectionListener(formatRef, formats, 1))
            // Refresh relists the devices through the same macRef and nameRef that the saver
            // reads.
            view.findViewById<Button>(R.id.printer_bt_refresh)
                .setOnClickListener(ModeSelectClickListener(devices, status, activity, macRef, nameRef))
            view.findViewById<Button>(R.id.printer_bt_test).setOnClickListener(TestPrintClickListener(macRef, activity))
            // The same listener class is also built at each device button, there with a device and
            // the number 1 instead of this 0.
            view.findViewById<Button>(R.id.printer_bt_test_qr).setOnClickListener(DevicePickClickListener(macRef, activity, prefs, 0))
            // The saver receives the address field and all five refs, plus onSaved, which may be
            // null.
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.printer_settings_title)
                .setView(view)
                .setPositiveButton(R.string.save, PrinterSettingsSaver(address, prefs, formatRef, typeRef, langRef, macRef, nameRef, activity, onSaved))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /**
         * This binds a spinner to value/label lists and a shared ref, and selects the ref's
         * current value.
         */
        private fun bindSpinner(
            spinner: Spinner, activity: Activity, values: List<String>, labels: List<String>,
            selected: Ref.ObjectRef<String>, listener: AdapterView.OnItemSelectedListener,
        ) {
            // The adapter receives the selected ref as well as both lists.
            spinner.adapter = CheckedSpinnerAdapter(activity, labels, values, selected)
                .apply { setDropDownViewResource(android.R.layout.simple_list_item_single_choice) }
            // A saved value missing from the list gives indexOf -1, which is raised to 0, so the
            // first entry shows.
            spinner.setSelection(values.indexOf(selected.element).coerceAtLeast(0))
            // The listener is attached only after the initial setSelection call.
            spinner.onItemSelectedListener = listener
        }

        /** Lists the paired devices as radio buttons; picking one fills [macRef] and [nameRef]. */
        @JvmStatic
        @SuppressLint("MissingPermission")
        fun populateBluetoothDevices(
            radioGroup: RadioGroup, statusView: TextView, activity: Activity,
            macRef: Ref.ObjectRef<String>, nameRef: Ref.ObjectRef<String>,
        ) {
            // Everything below runs in the permission callback, after the user's answer or an
            // earlier grant.
            BluetoothPermissions.requestBluetoothConnectPermission(activity) { granted ->
                radioGroup.removeAllViews()
                val adapter = activity.getSystemService(BluetoothManager::class.java)?.adapter
                // The bonded devices are read only when permission is granted and the adapter
                // exists and is on; otherwise the set is empty and no buttons are added.
                val devices = if (granted && adapter != null && adapter.isEnabled) adapter.bondedDevices.orEmpty() else emptySet()
                // The messages are tried in order: missing permission first, then a missing or
                // switched-off adapter, then no paired devices, else the prompt to pick one.
                statusView.text = activity.getString(when {
                    !granted -> R.string.printer_bt_no_permission
                    adapter == null || !adapter.isEnabled -> R.string.printer_bt_off
                    devices.isEmpty() -> R.string.printer_bt_no_devices
                    else -> R.string.printer_bt_pick
                })
                for (device in devices) {
                    val button = RadioButton(activity)
                    // A device with no name shows its address twice; otherwise the name is on the
                    // first line and the address on the second.
                    button.text = (device.name ?: device.address) + "\n" + device.address
                    // A generated id is needed so that radioGroup.check can mark the button.
                    button.id = View.generateViewId()
                    button.setOnClickListener(DevicePickClickListener(macRef, device, nameRef, 1))
                    radioGroup.addView(button)
                    // The device matching the saved MAC starts checked.
                    if (device.address == macRef.element) radioGroup.check(button.id)
                }
            }
        }

        /**
         * Sends the named test scripts one by one over Bluetooth, each 8 s after the previous
         * result; a toast names each one.
         */
        @JvmStatic
        fun sendScriptAt(
            index: Int, activity: Activity, handler: Handler,
            scripts: List<Pair<String, ByteArray>>, selectedMacRef: Ref.ObjectRef<String>,
        ) {
            // This stops past the last script, or once the activity is finishing; the next index
            // is started through DelayedResultListener.
            if (index >= scripts.size || activity.isFinishing) return
            Toast.makeText(activity, activity.getString(R.string.diag_test_script, scripts[index].first), Toast.LENGTH_SHORT).show()
            // The MAC is read from the ref at the moment of sending, so a device picked between
            // scripts is used for the rest.
            BluetoothConnector.sendBytes(activity, selectedMacRef.element, scripts[index].second,
                DelayedResultListener(index, activity, handler, scripts, selectedMacRef))
        }
    }
}
