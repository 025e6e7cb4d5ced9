/*
 * Handles the button clicks of many dialogs across the app through one DialogInterface listener.
 * The kind field selects a branch, and each branch casts the untyped host, context and payload to
 * the types it expects. Most branches read an EditText and normalize its text, then either pass
 * the value to a method of the owning activity or show an error, and some branches reopen the same
 * dialog. Branch 2 shows a progress dialog and starts an update download on a background thread.
 * Branch 9 uses which as an index into a list of dates. Several branches start asynchronous
 * enqueue calls with a callback tied to the activity.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.PickingPlacesRequest
import com.renvotro.tsd.net.ProductionTransferItemDto
import com.renvotro.tsd.net.SaveRoomRequest
import com.renvotro.tsd.update.UpdateManifest
import sync.SyncPayload

/**
 * The types of host, context and payload change with kind, so a caller that passes objects which
 * do not match its kind gets a ClassCastException in onClick.
 */
class DialogActionListener(
        val host: KeyEvent.Callback,
        val context: Any,
        val payload: Any,
        val kind: Int
) : DialogInterface.OnClickListener {

    /**
     * The which argument is read only by kind 9. Every other branch ignores which button or item
     * was tapped.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val et = host as EditText
                val line = context as AssemblyItemsActivity.AssemblyLine
                val activity = payload as AssemblyItemsActivity
                // Commas become dots, so "1,5" parses as 1.5. Text that cannot be parsed gives
                // null.
                val value = et.text.toString().replace(",", ".").toDoubleOrNull()
                // The let block returns a non-null Unit, so the elvis toast runs only when the
                // value is null or negative. Zero is accepted.
                value?.takeIf { it >= 0 }?.let {
                    line.picked = it
                    activity.lineAdapter.notifyDataSetChanged()
                } ?: activity.showToast(activity.getString(R.string.scan_invalid_qty))
            }
            1 -> {
                val et = host as EditText
                val activity = context as CellTransferActivity
                @Suppress("UNCHECKED_CAST")
                val options = payload as ArrayList<CellTransferActivity.SourcePosition>
                val series = et.text.toString().trim()
                // A blank series only shows a message, and the dialog is not shown again.
                if (series.isNotEmpty()) {
                    activity.resolveSeries(series, options)
                } else {
                    activity.showMessage(activity.getString(R.string.cell_transfer_series_required))
                }
            }
            2 -> {
                val activity = host as MenuActivity
                val m = context as UpdateManifest
                val forced = (payload as SyncPayload).forced
                val d = Build.VERSION.SDK_INT
                // From API 26 on, installing a downloaded package needs the unknown-sources
                // permission. Below 26 the code goes straight to the download.
                if (d >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(activity, R.string.err_need_install_permission, Toast.LENGTH_LONG).show()
                    // Any exception from opening this package's install-sources settings screen is
                    // swallowed, so a missing settings activity cannot crash the app.
                    try {
                        if (d >= 26) {
                            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    android.net.Uri.parse("package:${activity.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    } catch (_: Exception) {}
                    // For a forced update the update check runs again after the user is sent to
                    // settings.
                    if (forced) activity.checkForUpdate()
                } else {
                    // dp values are converted to pixels. At density 2.0 this gives a 16 px top
                    // margin and padding of 40, 24, 40 and 8 px.
                    val density = activity.resources.displayMetrics.density
                    val status = TextView(activity).apply { text = activity.getString(R.string.updating) }
                    val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 100
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = (8 * density).toInt()
                        }
                    }
                    val content = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding((20 * density).toInt(), (12 * density).toInt(), (20 * density).toInt(), (4 * density).toInt())
                        addView(status)
                        addView(bar)
                    }
                    // The dialog cannot be cancelled, and its title is the manifest's versionName
                    // with "v" in front.
                    val dialog = MaterialAlertDialogBuilder(activity)
                            .setTitle("v${m.versionName}")
                            .setView(content)
                            .setCancelable(false)
                            .create()
                    dialog.show()
                    // The dialog is shown before the thread starts, and the task receives the bar,
                    // the status text, the dialog and the forced flag.
                    Thread(UpdateDownloadTask(activity, m, bar, status, dialog, forced)).start()
                }
            }
            3 -> {
                val activity = payload as NomenclatureItemActivity
                // Null text becomes an empty string. Either series or spec on its own is enough,
                // and the request is rejected only when both are empty.
                val series = (host as EditText).text?.toString()?.let { it.trim() }.orEmpty()
                val spec = (context as EditText).text?.toString()?.let { it.trim() }.orEmpty()
                if (series.isEmpty() && spec.isEmpty()) {
                    Toast.makeText(activity, R.string.err_need_series_or_spec, Toast.LENGTH_LONG).show()
                } else {
                    activity.createSeries(series, spec)
                }
            }
            4 -> {
                val et = host as EditText
                val activity = context as PackingListActivity
                val item = payload as NomenclatureDto
                val raw = et.text.toString().trim()
                // Empty input shows a toast and reopens the series dialog for the same item.
                if (raw.isEmpty()) {
                    activity.showToast(activity.getString(R.string.packing_series_required))
                    activity.showSeriesInputDialog(item)
                } else {
                    val prefix = activity.seriesPrefix
                    // Input that starts with seriesPrefix, compared case-sensitively, is handled
                    // locally. The prefix is removed and the rest is trimmed, so with a prefix "S"
                    // the text "S 123" resolves "123".
                    if (raw.startsWith(prefix, false)) {
                        activity.resolveSeries(raw.removePrefix(prefix).trim())
                    } else {
                        // Otherwise a loading state is shown, and the server looks up the series
                        // by the typed number and the item's nomenclature guid, using the
                        // decrypted user token.
                        activity.setLoading(true)
                        activity.apiClient.createService().getSeries(
                                activity.prefs.getDecryptedPref("user_token"), raw, item.nomenclatureGuid
                        ).enqueue(ResolveSeriesByNumberCallback(activity, item))
                    }
                }
            }
            5 -> {
                val et = host as EditText
                val line = context as PickingItemsActivity.PickingLine
                val activity = payload as PickingItemsActivity
                val inputVal = et.text.toString().replace(",", ".").toDoubleOrNull()
                if (inputVal == null || !(inputVal >= 0)) {
                    activity.showMessage(activity.getString(R.string.scan_invalid_qty))
                } else {
                    val maxAllowed = line.myMax()
                    // Values above myMax are clamped, with a message that shows the limit. With a
                    // max of 5, an input of 7 stores 5.
                    val clamped = if (inputVal > maxAllowed) {
                        activity.showMessage(activity.getString(R.string.err_qty_exceeds_available, PickingItemsActivity.PickingLine.formatQty(maxAllowed)))
                        maxAllowed
                    } else inputVal
                    line.picked = clamped
                    line.dirty = true
                    activity.applyFilter()
                    activity.cacheLines()
                    // The line is saved at once when it reaches a positive max, or when the new
                    // value drops below quantityPickedByMe. With a max of 5 and 3 already picked
                    // by me, an input of 5 or 2 saves, while 4 is only cached.
                    if ((maxAllowed > 0 && line.picked >= maxAllowed) || clamped < line.dto.quantityPickedByMe) {
                        activity.saveLineProgress(line)
                    }
                    activity.awaitCell()
                }
            }
            6 -> {
                val et = host as EditText
                val activity = context as PickingItemsActivity
                val item = payload as NomenclatureDto
                val series = et.text.toString().trim()
                if (series.isNotEmpty()) {
                    // A local match is tried first, and the server is asked only when
                    // trySelectSeries returns false.
                    if (!activity.trySelectSeries(item, series)) {
                        activity.resolveSeries(item, series)
                    }
                } else {
                    activity.showMessage(activity.getString(R.string.picking_series_empty))
                }
            }
            7 -> {
                val w = host as EditText
                val activity = context as PickingPlacesActivity
                val code = payload as String
                // Text that is not a number becomes 0, so it fails the 1..999 range and reopens
                // the dialog.
                val places = w.text.toString().trim().toIntOrNull() ?: 0
                if (places !in 1..999) {
                    Toast.makeText(activity, R.string.err_invalid_places, Toast.LENGTH_SHORT).show()
                    activity.showQuantityDialog()
                } else if (!activity.submitting) {
                    activity.submitting = true
                    activity.binding.printButton.isEnabled = false
                    activity.apiClient.createService().postPickingPlaces(
                            activity.prefs.getDecryptedPref("user_token"), PickingPlacesRequest(code, places)
                    ).enqueue(PickingPlacesActivityCreatePlacesCallback(activity))
                }
            }
            8 -> {
                val et = host as EditText
                val item = context as ProductionTransferItemDto
                val activity = payload as ProductionTransferActivity
                val parsed = et.text.toString().replace(",", ".").toDoubleOrNull()
                val maxV = item.quantity
                // A tolerance of 0.001 above the line quantity is allowed. With a quantity of 10,
                // an input of 10.0005 is accepted and clamped to 10, while 10.01 or a negative
                // value is rejected.
                val valid = parsed != null && !(parsed < 0.0) && !(parsed > 0.001 + maxV)
                val accepted = if (valid) if (parsed!! > maxV) maxV else parsed else null
                if (accepted == null) {
                    Toast.makeText(activity, R.string.err_invalid_number, Toast.LENGTH_LONG).show()
                    activity.showQuantityDialog(item)
                } else {
                    // Accepted quantities are stored by rowId, and the list is then filtered
                    // again.
                    activity.quantities[item.rowId] = accepted
                    activity.applyFilter()
                }
            }
            9 -> {
                val activity = host as ReceiptItemsActivity
                val line = context as ReceiptItemsActivity.ReceiptLine
                @Suppress("UNCHECKED_CAST")
                val dates = payload as ArrayList<String>
                // which is the index of the tapped date in the list. The chosen date is passed on
                // with an empty third argument.
                activity.showExpirationQtyDialog(line, dates[which], "")
            }
            else -> {
                // For this branch host is the room name field and payload is a CheckBox whose
                // state is sent with the new room.
                val activity = context as TopologyActivity
                val roomTitle = (host as EditText).text.toString().trim()
                if (roomTitle.isEmpty()) {
                    Toast.makeText(activity, R.string.err_topology_name_required, Toast.LENGTH_SHORT).show()
                } else {
                    activity.apiClient.createService().saveRoom(
                            activity.prefs.getDecryptedPref("user_token"),
                            SaveRoomRequest("", activity.prefs.warehouseGuid, roomTitle, (payload as CheckBox).isChecked)
                    ).enqueue(TopologyShowRoomCallback(activity))
                }
            }
        }
    }
}
