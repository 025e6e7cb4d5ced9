/*
 * Builds a standalone pack from scanned or typed series codes. Each code is resolved through the
 * server, checked against the current warehouse and nomenclature, and added to a buffer of
 * entries; after every change the buffer is saved to preferences, so it survives a restart. The
 * resolving flag lets only one lookup run at a time, and a code that arrives during a lookup waits
 * in pendingCode until the callback runs. Every change to the buffer is followed by saveBuffer and
 * refreshUi, which redraws the summary, list, buttons and state view from the buffer. A pack label
 * still waiting to print is kept as JSON in preferences and retried from onResume, and
 * printingLabel keeps two pack-label prints from overlapping.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.PackAggregateResponse
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.StandalonePackBuffer
import com.renvotro.tsd.ui.StandalonePackEntry
import app.scan.input.ByCode
import app.scan.input.DialogUtils
import app.scan.input.GuidSeriesUtils
import app.scan.input.LookupParser
import app.scan.input.Matches
import app.scan.input.AddResult
import app.scan.input.StandalonePacks
import app.scan.input.StepKind
import app.printer2.ConnectionError
import app.printer2.PackLabelData
import app.printer2.PrintCallback
import app.printer2.TsplBuilder
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.AppPreferences
import widgets.ActivityPackAggregationBinding

class PackAggregationActivity : BaseScanActivity2() {

    /**
     * Set in onCreate, like p and api; every other member reads them, so nothing may run before
     * onCreate.
     */
    lateinit var b: ActivityPackAggregationBinding
    lateinit var p: AppPreferences
    lateinit var api: ApiClient

    /**
     * Holds its own copy of the entry list; refreshUi pushes the buffer's entries into it.
     */
    private val entryAdapter = EntryAdapter()

    /**
     * Null until a series is added or a saved buffer is restored; a buffer is tied to the
     * warehouse it was created for.
     */
    var buffer: StandalonePackBuffer? = null
    /**
     * True from the moment a lookup is enqueued until its callback runs; a second code must wait
     * while it is set.
     */
    var resolving: Boolean = false
    /**
     * Holds only the most recent code that arrived during a lookup, so earlier waiting codes are
     * overwritten and dropped.
     */
    private var pendingCode: String? = null
    /**
     * While true, onResume skips the pending-print retry.
     */
    var aggregating: Boolean = false
    /**
     * Set while a pack label print is in progress, so printPackLabel and onResume do not start a
     * second print.
     */
    private var printingLabel: Boolean = false

    /**
     * Saved to and read from preferences with api.gson under these JSON keys; because every
     * parameter has a default, fields missing from the JSON come back empty or zero, and
     * loadPendingPrint discards a record whose boxGuid is empty.
     */
    data class PendingPrint(
        @SerializedName("box_guid") val boxGuid: String = "",
        @SerializedName("box_code") val boxCode: String = "",
        @SerializedName("nomenclature_name") val nomenclatureName: String = "",
        @SerializedName("quantity_total") val quantityTotal: Double = 0.0,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The view is inflated without a parent and bound before it becomes the content view, so b
         * is ready before any handler below uses it.
         */
        val raw = layoutInflater.inflate(R.layout.activity_pack_aggregation, null, false)
        b = ActivityPackAggregationBinding.bind(raw)
        setContentView(raw)

        p = AppPreferences(this)
        api = ApiClient(p)

        b.titleText.text = getString(R.string.pack_aggregation_title)
        updateHeaderViews()
        b.entryList.adapter = entryAdapter

        /**
         * The second and fourth buttons share listener code 3, the editor action on the search
         * field uses code 0, and the third button simply closes the screen.
         */
        b.firstButton.setOnClickListener(PackAggregationClickListener(this, 2))
        b.secondButton.setOnClickListener(PackAggregationClickListener(this, 3))
        b.thirdButton.setOnClickListener { finish() }
        /**
         * Returning true consumes the keyboard action, so the field does not also perform its
         * default handling.
         */
        b.searchInput.setOnEditorActionListener { v, _, _ -> PackAggregationClickListener(this, 0).onClick(v); true }
        b.fourthButton.setOnClickListener(PackAggregationClickListener(this, 3))

        /**
         * Restores the saved buffer when none is held, then draws the screen from whatever buffer
         * results.
         */
        if (buffer == null) loadBuffer()
        refreshUi()
    }

    /**
     * Retries a stored pack-label print only when no lookup, aggregation or print is running, so a
     * retry never overlaps one of them.
     */
    override fun onResume() {
        super.onResume()
        if (resolving) return
        if (aggregating || printingLabel) return
        val pending = loadPendingPrint() ?: return
        showStatus(getString(R.string.receipt_pack_pending_print))
        printPackLabel(pending)
    }

    /**
     * A barcode consumed by sendBarcode goes no further; otherwise only a ByCode result starts a
     * lookup, and every other parse result only shows its message.
     */
    override fun processBarcode(barcode: String) {
        if (sendBarcode(barcode)) return
        when (val step = LookupParser.parseLookup(barcode)) {
            is ByCode -> resolveCode(step.value)
            StepKind.tertiary -> showMessage(getString(R.string.series_search_not_series_label))
            StepKind.secondary -> showMessage(getString(R.string.series_search_input_empty))
            else -> showMessage(getString(R.string.series_search_not_series_code))
        }
    }

    /** A series number typed into the search field, looked up as a scanned code. */
    fun searchSeries(query: String) = resolveCode(query)

    /**
     * While a lookup is running, the new code is parked instead of sending a second request.
     * GUID-shaped codes go to getSeries, which returns a single series, and all other codes go to
     * getSeriesAll, which returns a list of matches.
     */
    private fun resolveCode(code: String) {
        if (resolving) {
            pendingCode = code
            return
        }

        // If the service cannot be built, resolving stays false, so the next scan can try again.
        val svc = try {
            api.createService()
        } catch (e: Throwable) {
            showMessage(getString(R.string.err_network))
            return
        }

        resolving = true

        if (GuidSeriesUtils.isGuid(code)) {
            svc.getSeries(p.getDecryptedPref("user_token"), code.trim(), "")
                .enqueue(object : Callback<SeriesDto> {
                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        resolving = false
                        // The flag is cleared and any parked code is sent before this result is
                        // shown, so the next request is already under way when the message
                        // appears.
                        pendingCode?.let { pendingCode = null; resolveCode(it) }
                        showMessage(getString(R.string.err_network))
                    }

                    override fun onResponse(call: Call<SeriesDto>, resp: Response<SeriesDto>) {
                        resolving = false
                        pendingCode?.let { pendingCode = null; resolveCode(it) }
                        if (!resp.isSuccessful) {
                            // A 404 becomes the not-found message; any other failure shows the
                            // server's own error text.
                            showMessage(errorMessageFor(this@PackAggregationActivity, resp))
                            return
                        }
                        applyResolved(this@PackAggregationActivity, resp.body())
                    }
                })
            return
        }

        svc.getSeriesAll(p.getDecryptedPref("user_token"), code.trim(), "1")
            .enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    resolving = false
                    pendingCode?.let { pendingCode = null; resolveCode(it) }
                    showMessage(getString(R.string.err_network))
                }

                override fun onResponse(call: Call<JsonObject>, resp: Response<JsonObject>) {
                    resolving = false
                    pendingCode?.let { pendingCode = null; resolveCode(it) }
                    if (!resp.isSuccessful) {
                        showMessage(errorMessageFor(this@PackAggregationActivity, resp))
                        return
                    }
                    // Only a list with exactly one match is used: an empty list means not found,
                    // and two or more means the code is ambiguous.
                    val res = DialogUtils.parseSeriesResponse(resp.body())
                    when (res) {
                        is Matches -> {
                            val list = res.list
                            when {
                                list.isEmpty() -> showMessage(getString(R.string.err_feeder_series_not_found))
                                list.size > 1 -> showMessage(getString(R.string.pack_agg_ambiguous))
                                else -> applyResolved(this@PackAggregationActivity, list[0])
                            }
                        }
                        // A primary result means the response could not be read; any other result
                        // is ignored without a message.
                        StepKind.primary -> showMessage(getString(R.string.series_search_response_invalid))
                        else -> {}
                    }
                }
            })
    }

    /**
     * Rejects series with no GUID or no nomenclature, and rejects any buffer whose warehouse
     * differs from the current one. Then it either adds the series at once with quantity 1 or asks
     * the user for a quantity first.
     */
    private fun applyResolved(ctx: PackAggregationActivity, series: SeriesDto?) {
        if (series == null || series.seriesGuid.isBlank()) {
            ctx.showMessage(ctx.getString(R.string.err_feeder_series_not_found))
            return
        }
        if (series.nomenclatureGuid.isBlank()) {
            ctx.showMessage(ctx.getString(R.string.pack_agg_nomenclature_unresolved))
            return
        }

        var cur = ctx.buffer ?: newBuffer()
        if (!StandalonePacks.isSameWarehouse(cur, ctx.p.warehouseGuid)) {
            ctx.refreshUi()
            ctx.showMessage(ctx.getString(R.string.pack_agg_other_warehouse))
            return
        }

        // When StandalonePacks.isPositiveQuantity rejects the series' seriesExpiration, the entry
        // is added with quantity 1 and no dialog is shown.
        if (!StandalonePacks.isPositiveQuantity(series.seriesExpiration)) {
            val (result, added) = StandalonePacks.addEntry(
                cur, series.seriesGuid, series.seriesNumber, series.seriesExpiration,
                series.nomenclatureGuid, series.nomenclatureName, series.nomenclatureFullName, 1.0
            )
            when (result) {
                // A duplicate leaves the buffer untouched and only shows the entry-added message.
                AddResult.DUPLICATE ->
                    ctx.showMessage(ctx.getString(R.string.pack_aggregation_entry_added, series.seriesNumber.ifEmpty { series.seriesGuid }))
                AddResult.OTHER_NOMENCLATURE ->
                    ctx.showMessage(ctx.getString(R.string.pack_agg_other_nomenclature, series.nomenclatureName))
                else -> {
                    ctx.buffer = added
                    ctx.saveBuffer()
                    ctx.refreshUi()
                    // A label is printed only for a series that was actually added to the buffer.
                    ctx.printSeriesLabel(series)
                }
            }
            return
        }

        // Nomenclature is compared after trimming and ignoring case, and an empty buffer accepts
        // any nomenclature; a buffer holding "ABC" accepts a series with " abc ".
        val trimmedNom = series.nomenclatureGuid.trim()
        val bufferNom = cur.nomenclatureGuid?.trim().orEmpty()
        if (trimmedNom.isEmpty() || (bufferNom.isNotEmpty()
                && !bufferNom.equals(trimmedNom, ignoreCase = true))
        ) {
            ctx.refreshUi()
            ctx.showMessage(ctx.getString(R.string.pack_agg_other_nomenclature, series.nomenclatureName))
            return
        }

        val existing = StandalonePacks.findEntry(cur, series.seriesGuid)
        // The dialog opens with the entry's current quantity, or with 1 for a series not yet in
        // the buffer.
        val nextQty = existing?.quantity ?: 1.0
        // Empty parts are dropped, so a series number with no expiration shows as just the number,
        // without a trailing separator.
        val displayText = listOf(
            series.seriesNumber.ifEmpty { series.seriesGuid },
            series.seriesExpiration
        ).filter { it.isNotEmpty() }.joinToString(" · ")

        // The buffer may have changed while the dialog was open, so the callback reads it again
        // and checks the warehouse a second time.
        ctx.showQuantityDialog(displayText, nextQty) { newQty ->
            cur = ctx.buffer ?: ctx.newBuffer()
            if (!StandalonePacks.isSameWarehouse(cur, ctx.p.warehouseGuid)) {
                ctx.refreshUi()
                ctx.showMessage(ctx.getString(R.string.pack_agg_other_warehouse))
                return@showQuantityDialog
            }

            // Whether the entry existed when the user confirmed decides between updating and
            // adding, and only an add prints a label.
            val hadExisting = StandalonePacks.findEntry(cur, series.seriesGuid) != null
            val next: StandalonePackBuffer? = if (hadExisting) {
                StandalonePacks.updateQuantity(cur, series.seriesGuid, newQty)
            } else {
                val (result, added) = StandalonePacks.addEntry(
                    cur, series.seriesGuid, series.seriesNumber, series.seriesExpiration,
                    series.nomenclatureGuid, series.nomenclatureName, series.nomenclatureFullName, newQty
                )
                when (result) {
                    AddResult.OTHER_NOMENCLATURE -> {
                        ctx.showMessage(ctx.getString(R.string.pack_agg_other_nomenclature, series.nomenclatureName))
                        null
                    }
                    // If the entry turned out to exist after all, its quantity is updated instead.
                    AddResult.DUPLICATE -> StandalonePacks.updateQuantity(cur, series.seriesGuid, newQty)
                    else -> added
                }
            }

            // A null result means the nomenclature was rejected; nothing is saved or redrawn.
            if (next == null) return@showQuantityDialog
            ctx.buffer = next
            ctx.saveBuffer()
            ctx.refreshUi()
            if (!hadExisting) ctx.printSeriesLabel(series)
        }
    }

    /**
     * Each new buffer is tied to the warehouse currently stored in preferences.
     */
    private fun newBuffer(): StandalonePackBuffer =
        StandalonePacks.createBuffer(p.warehouseGuid, p.warehouseName)

    /**
     * A whole number is shown without a fraction and anything else as is, so 3.0 appears as "3"
     * and 2.5 as "2.5". The cursor is placed at the end of the text.
     */
    fun showQuantityDialog(label: String, currentQty: Double, onQty: (Double) -> Unit) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(if (currentQty == currentQty.toLong().toDouble()) currentQty.toLong().toString() else currentQty.toString())
            setSelection(text.length)
            requestFocus()
        }
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.pack_aggregation_quantity_prompt, label))
            .setView(DialogUtils.wrapInScrollView(input))
            .setPositiveButton(android.R.string.ok, AmountConfirmListener(input, this, label, currentQty, onQty))
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Makes the soft keyboard open as soon as the dialog appears.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dlg.show()
        // Called after show, since it adjusts the dialog that is already on screen.
        DialogUtils.fitDialogWidth(dlg)
    }

    /** Status line in the state view. */
    fun showStatus(message: String) = b.stateView.showInlineMessage(1, message)

    /**
     * Used for errors and results: the status line, a toast and scan feedback, in that order.
     */
    fun showMessage(message: String) {
        showStatus(message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        signalScanFeedback()
    }

    /**
     * mismatch means the held buffer belongs to a warehouse other than the current one. In that
     * case only the fourth button is shown; the second and third buttons appear only when there
     * are entries and the warehouse matches.
     */
    override fun refreshUi() {
        val current = buffer
        val mismatch = current != null && !StandalonePacks.isSameWarehouse(current, p.warehouseGuid)
        val hasEntries = current != null && current.entries.isNotEmpty()

        b.summaryText.visibility = if (hasEntries) View.VISIBLE else View.GONE
        if (current != null && hasEntries) {
            // Prefers the full nomenclature name and falls back to the short one when the full
            // name is blank.
            val nomenclatureName = current.nomenclatureFullName.trim().ifEmpty { current.nomenclatureName }
            b.summaryText.text = getString(
                R.string.pack_aggregation_summary,
                nomenclatureName,
                "собрано: " + StandalonePacks.totalQuantity(current).let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() },
            )
        }

        b.entryList.visibility = if (hasEntries) View.VISIBLE else View.GONE
        entryAdapter.setItems(current?.entries.orEmpty())
        entryAdapter.notifyDataSetChanged()

        b.secondButton.visibility = if (hasEntries && !mismatch) View.VISIBLE else View.GONE
        b.thirdButton.visibility = if (hasEntries && !mismatch) View.VISIBLE else View.GONE
        b.fourthButton.visibility = if (mismatch) View.VISIBLE else View.GONE

        // The warehouse mismatch warning takes priority over the idle prompt; when neither
        // applies, the state view is hidden.
        when {
            mismatch -> b.stateView.showInlineMessage(
                3,
                getString(R.string.pack_agg_other_warehouse)
            )
            !hasEntries -> b.stateView.showInlineMessage(
                1,
                getString(R.string.pack_agg_idle)
            )
            else -> b.stateView.hide()
        }
    }

    /**
     * A saved buffer is restored only if it parses, has a warehouse and has no entry with a blank
     * series GUID. Parse errors are swallowed, and a buffer with no entries is not restored.
     */
    private fun loadBuffer() {
        val raw = p.prefs.getString("standalone_pack_cache", "") ?: ""
        var restored: StandalonePackBuffer? = null
        if (!raw.isBlank()) {
            try {
                val loaded = StandalonePacks.gson.fromJson(raw, StandalonePackBuffer::class.java)
                if (loaded != null && !loaded.warehouseGuid.isNullOrBlank()
                    && loaded.entries.none { it.seriesGuid.isNullOrBlank() }
                ) restored = loaded
            } catch (_: Exception) {}
        }
        if (restored != null && restored.entries.isNotEmpty()) {
            buffer = restored
            showStatus(getString(R.string.pack_aggregation_loaded, restored.entries.size))
        }
    }

    fun saveBuffer() {
        // A null buffer is saved as an empty string, which loadBuffer treats as nothing to
        // restore.
        p.prefs.edit().putString("standalone_pack_cache", buffer?.let { StandalonePacks.gson.toJson(it) } ?: "").apply()
    }

    /**
     * Passing null clears the stored print; errors while saving are ignored.
     */
    fun savePendingPrint(ctx: PackAggregationActivity, pending: PendingPrint?) {
        try {
            val json = if (pending == null) "" else ctx.api.gson.toJson(pending)
            ctx.p.prefs.edit().putString("standalone_pack_pending_print", json).apply()
        } catch (_: Exception) {}
    }

    /**
     * A blank value, unreadable JSON or an empty boxGuid all yield null, so onResume then does
     * nothing.
     */
    private fun loadPendingPrint(): PendingPrint? {
        return try {
            val raw = p.prefs.getString("standalone_pack_pending_print", "")
            if (raw.isNullOrBlank()) null
            else api.gson.fromJson(raw, PendingPrint::class.java)?.takeIf { it.boxGuid.isNotEmpty() }
        } catch (_: Exception) { null }
    }

    /**
     * printingLabel is set only when a printer is configured, yet the print dialog is opened
     * either way. Both callbacks reset the flag and then show the summary dialog. Success clears
     * the stored print, while an error keeps it so that onResume can retry it.
     */
    fun printPackLabel(pending: PendingPrint) {
        if (printingLabel) return
        val data = PackLabelData(pending.boxGuid, pending.boxCode, pending.nomenclatureName, pending.quantityTotal)

        fun release() { printingLabel = false }

        if (PrinterCompat.isPrinterConfigured(this)) {
            printingLabel = true
        }

        fun doPrint(qty: Int) {
            PrinterCompat.showPrinterDataDialog(this, data, qty, object : PrintCallback {
                override fun onSuccess() {
                    savePendingPrint(this@PackAggregationActivity, null)
                    release()
                    Toast.makeText(this@PackAggregationActivity, R.string.label_printed, Toast.LENGTH_SHORT).show()
                    showPendingPrintDialog(this@PackAggregationActivity, pending)
                }

                override fun onError(errorType: ConnectionError, msg: String) {
                    release()
                    PrintErrorDialog.show(this@PackAggregationActivity, errorType, msg)
                    showPendingPrintDialog(this@PackAggregationActivity, pending)
                }
            })
        }

        if (!p.isAskCopiesBeforePrint) {
            doPrint(1)
        } else {
            // the cancel callback only clears state when no copy count was confirmed
            var printed = false
            DialogUtils.showCopiesDialog(
                this,
                onConfirm = { qty -> printed = true; doPrint(qty) },
                onCancel = { if (!printed) { release(); savePendingPrint(this, null) } }
            )
        }
    }

    /**
     * Prints one copy of a series label through the label-size dialog, separately from
     * printingLabel; success is ignored and errors are shown.
     */
    private fun printSeriesLabel(series: SeriesDto) {
        PrinterCompat.showLabelSizeDialog(
            this,
            DialogUtils.buildSeriesItem(series, p.isPrintArticleOnLabel, p.isPortraitLabel),
            1,
            object : PrintCallback {
                override fun onSuccess() {}
                override fun onError(errorType: ConnectionError, msg: String) {
                    PrintErrorDialog.show(this@PackAggregationActivity, errorType, msg)
                }
            }
        )
    }

    /**
     * Reuses the row view when the list supplies one, and uses the position as the item ID.
     */
    inner class EntryAdapter : BaseAdapter() {

        private var items: List<StandalonePackEntry> = emptyList()

        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val ctx = this@PackAggregationActivity
            val view = convertView ?: LayoutInflater.from(ctx)
                .inflate(R.layout.item_standalone_pack_entry, parent, false)
            val entry = items[position]
            val primaryLine = view.findViewById<TextView>(R.id.primaryLine)
            val secondaryLine = view.findViewById<TextView>(R.id.secondaryLine)
            val qtyText = view.findViewById<TextView>(R.id.qtyText)
            val seriesText = entry.seriesNumber.ifEmpty { entry.seriesGuid }

            primaryLine.text = listOf(seriesText, entry.seriesExpiration)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            secondaryLine.text = ""
            // A quantity of exactly 1 is left blank; other quantities use the suffix string, so
            // 4.0 shows as "4" and 2.5 as "2.5".
            qtyText.text = if (entry.quantity == 1.0) "" else
                ctx.getString(R.string.pack_aggregation_quantity_suffix,
                    entry.quantity.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() })
            return view
        }

        /**
         * Only replaces the list reference; the caller must call notifyDataSetChanged afterwards,
         * as refreshUi does.
         */
        fun setItems(value: List<StandalonePackEntry>) { items = value }
    }

    companion object {

        /**
         * Skipped while the activity is finishing. The dialog cannot be dismissed by tapping
         * outside it, and "print again" reprints the same label from the in-memory record even
         * after a success has cleared the stored one.
         */
        private fun showPendingPrintDialog(ctx: PackAggregationActivity, pending: PendingPrint) {
            if (ctx.isFinishing) return
            val summary = ctx.getString(R.string.pack_aggregation_pending_dialog_message,
                pending.nomenclatureName, TsplBuilder.formatNumber(pending.quantityTotal), pending.boxCode)
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.pack_aggregation_pending_dialog_title)
                .setMessage(summary)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.pack_aggregation_print_again) { _, _ ->
                    ctx.printPackLabel(pending)
                }
                .show()
        }

        /**
         * Reads the error body as text to build the server message; a 404 always becomes the
         * not-found message instead.
         */
        private fun errorMessageFor(ctx: PackAggregationActivity, resp: Response<*>): String =
            if (resp.code() == 404) ctx.getString(R.string.err_feeder_series_not_found)
            else DialogUtils.serverErrorMessage(ctx, resp.errorBody()?.string())
    }
}
