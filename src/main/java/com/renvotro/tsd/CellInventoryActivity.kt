/*
 * Drives a per-cell stock count on a scanning terminal: a scanned "box:" code loads a cell, then
 * product, series and pack scans build counted quantities that are compared with the cell's
 * recorded balances. Scans arrive through processBarcode, which branches on state, the busy flag
 * and the awaitingSeries flag, and either answers from the lists held in memory or starts a server
 * request whose callback continues the flow. The balances, positions and countedLines lists are
 * shared by every step, and each change to them ends in refreshList so the screen is rebuilt from
 * them. Quantity and series dialogs feed results back through upsertCountedLine and resolveSeries,
 * and the done button clears everything for the next cell.
 */
package com.renvotro.tsd

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.printer2.TsplBuilder
import app.scan.input.BoxItem
import app.scan.input.EmptyOutcome
import app.scan.input.Fact
import app.scan.input.MergeOutcome
import app.scan.input.OkOutcome
import app.scan.input.PackIdParser
import app.scan.input.PackKey
import app.scan.input.Plan
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.PackingBoxDto
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.scan.BaseScanActivity2
import widgets.ActivityCellInventoryBinding
import java.util.Locale

class CellInventoryActivity : BaseScanActivity2() {

    lateinit var binding: ActivityCellInventoryBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * True while a server request is running; processBarcode drops most scans while it is set, and
     * setLoading is the only shown writer.
     */
    var busy = false

    /**
     * Cell being counted; its name is shown in the COUNT and DONE screens and is cleared by the
     * done button.
     */
    var cell: CellDto? = null
    /**
     * Recorded quantities of the cell, one row per nomenclature, characteristic and series;
     * balanceFor, resolveSeries and applyPackingBox read them as the expected amounts.
     */
    val balances = ArrayList<CellBalanceDto>()
    /**
     * One entry per nomenclature and characteristic pair shown in the list; rows with counted
     * series lines are expanded into those lines by buildFlatEntries.
     */
    val positions = ArrayList<CountPosition>()
    /**
     * Quantities the user has counted; a line with an empty seriesGuid counts the position without
     * a series, otherwise it counts one series.
     */
    val countedLines = ArrayList<CountedLine>()
    /**
     * Last box applied by applyPackingBox; scanning the same box again reapplies it without a
     * server request.
     */
    var packingBox: PackingBoxDto? = null

    var state = State.WAIT_CELL

    /**
     * Open series prompt, dismissed by resolveSeries when the series is found locally.
     */
    var dialog: AlertDialog? = null
    /**
     * Text field of the open series prompt; scans without a series part are written into it while
     * awaitingSeries is set.
     */
    var scanInput: EditText? = null
    /**
     * While true, processBarcode sends every non-pack scan to the series prompt instead of the
     * normal state flow.
     */
    var awaitingSeries = false
    /**
     * Position the series prompt was opened for; resolveSeries does nothing without it.
     */
    var pendingPosition: CountPosition? = null
    var lastError: String? = null
    var lastSeriesGuid: String? = null

    /**
     * WAIT_CELL waits for a cell code, COUNT accepts product, series and pack scans, DONE ignores
     * scans until the done button resets the screen.
     */
    enum class State {
        WAIT_CELL,
        COUNT,
        DONE
    }

    /**
     * One product row of the count; series marks that counts are kept per series, accounted is the
     * recorded quantity and overage marks a row created from a pack item with no recorded balance.
     */
    class CountPosition(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val name: String,
        val characteristic: String,
        var series: Boolean,
        var accounted: Double,
        var overage: Boolean = false
    )

    /**
     * A counted quantity for one product and series; accounted is the recorded quantity captured
     * when the line was created and is not updated when counted changes.
     */
    class CountedLine(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val name: String,
        val characteristic: String,
        val seriesGuid: String,
        val seriesLabel: String,
        var accounted: Double,
        var counted: Double
    ) {
        /**
         * Positive means more was found than recorded, for example counted 7 and accounted 5 give
         * 2.
         */
        fun diff(): Double = counted - accounted
        /**
         * Sends the counted quantity itself, not the difference, together with the series
         * identifiers.
         */
        fun toOperationItem(): OperationItem {
            return OperationItem(
                nomenclatureGuid,
                characteristicGuid,
                counted,
                seriesGuid,
                seriesLabel
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before any render call, and ApiClient is built from the
        // preferences, so this order is required.
        binding = ActivityCellInventoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.titleText.text = getString(R.string.inventory_cells_title)
        updateHeaderViews()

        // The integer passed to the router and the click handlers selects which action they run.
        binding.list.onItemClickListener = ItemClickRouter(this, 0)

        binding.confirmButton.setOnClickListener(CellInventoryClickHandler(this, 0))
        binding.actionsRow.setOnClickListener(CellInventoryClickHandler(this, 1))

        // Resets every piece of count data and returns to waiting for a cell, so the next cell
        // starts from empty lists.
        binding.doneButton.setOnClickListener {
            cell = null
            balances.clear()
            positions.clear()
            countedLines.clear()
            packingBox = null
            state = State.WAIT_CELL
            renderState()
        }

        renderState()
    }

    /**
     * Routes one scan: admin codes first, then pack codes, then scans meant for an open series
     * prompt, then the state-specific handling; each branch ends the call.
     */
    override fun processBarcode(barcode: String) {
        val value = barcode.trim()
        // Only this check uses the trimmed value; every later check uses the raw barcode.
        if (value.startsWith("admin:")) {
            sendBarcode(barcode)
            return
        }

        // Pack codes are handled before the series prompt check, so a pack scan never reaches the
        // prompt.
        if (PackIdParser.hasPackPrefix(barcode)) {
            when (state) {
                State.WAIT_CELL -> {
                    showToast(getString(R.string.cell_inventory_pack_need_cell))
                    signalScanFeedback()
                    return
                }
                State.DONE -> return
                State.COUNT -> {
                    // The pack id is parsed before the busy check, but nothing is sent while a
                    // request is running.
                    val packId = PackIdParser.parsePackId(barcode)
                    if (busy) return
                    if (packId.isNullOrEmpty()) {
                        showToast(getString(R.string.err_pack_bad_guid))
                        signalScanFeedback()
                        return
                    }
                    // The box already applied is matched case-insensitively by id and reused
                    // without a server request.
                    packingBox?.let { boxData ->
                        if (boxData.boxGuid.isNotEmpty() && boxData.boxGuid.equals(packId, ignoreCase = true)) {
                            applyPackingBox(boxData)
                            return
                        }
                    }
                    // The callback receives the box from the server and continues the flow.
                    setLoading(true)
                    apiClient.createService().getPackingBox(
                        prefs.getDecryptedPref("user_token"),
                        packId
                    ).enqueue(PackScanCallback(this))
                    return
                }
            }
        }

        val pkg = TsplBuilder.parseNomenclatureBarcode(barcode)

        // While a series prompt is open, a scan carrying neither a "series:" prefix nor a series
        // part is only placed in the prompt's field for the user to confirm.
        if (awaitingSeries) {
            val seriesPart = pkg?.second
            if (!barcode.startsWith("series:") && seriesPart.isNullOrEmpty()) {
                scanInput?.setText(barcode)
            } else {
                // The not-null assertion holds because this branch runs only when the prefix is
                // present or the series part is non-empty.
                val seriesKey = if (barcode.startsWith("series:")) barcode.removePrefix("series:") else seriesPart!!
                resolveSeries(seriesKey, byGuid = true)
            }
            return
        }

        if (busy) return
        // A scan handled by sendBarcode, reported by a true result, stops here.
        if (sendBarcode(barcode)) return

        when (state) {
            State.WAIT_CELL -> {
                // Only "box:" codes identify a cell; the full code, prefix included, is sent to
                // the server.
                if (barcode.startsWith("box:")) {
                    setLoading(true)
                    apiClient.createService().getCell(
                        prefs.getDecryptedPref("user_token"),
                        barcode
                    ).enqueue(ResolveCellCallback(this))
                } else {
                    showToast(getString(R.string.cell_transfer_need_box))
                }
            }

            // In COUNT a series code is checked against local balances first, then nomenclature
            // barcodes with and without a series part, and any other text is looked up as a plain
            // barcode.
            State.COUNT -> {
                if (barcode.startsWith("box:")) {
                    showToast(getString(R.string.cell_inventory_box_later))
                    return
                }

                if (barcode.startsWith("series:")) {
                    val guid = barcode.removePrefix("series:")
                    // A local hit needs both a balance row with this series and a position for its
                    // product; otherwise the server is asked.
                    val balance = balances.firstOrNull { it.seriesGuid.equals(guid, ignoreCase = true) }
                    if (balance != null) {
                        val fullPos = positions.firstOrNull {
                            it.nomenclatureGuid == balance.nomenclatureGuid && it.characteristicGuid == balance.characteristicGuid
                        }
                        if (fullPos != null) {
                            // The dialog is prefilled with the recorded quantity of this exact
                            // series.
                            showQtyDialog(fullPos, balance.seriesGuid, seriesLabelOf(balance), balanceFor(fullPos.nomenclatureGuid, fullPos.characteristicGuid, balance.seriesGuid), null)
                            return
                        }
                    }
                    setLoading(true)
                    apiClient.createService().getSeries(
                        prefs.getDecryptedPref("user_token"),
                        guid,
                        ""
                    ).enqueue(SeriesQrCallback(this, guid))
                    return
                }

                // A nomenclature barcode with a series part looks up the product and passes the
                // series value on to the callback.
                val packageInfo = pkg
                if (packageInfo != null && packageInfo.second.isNotEmpty()) {
                    val nomenclatureGuid = packageInfo.first
                    val seriesBarcode = packageInfo.second
                    setLoading(true)
                    apiClient.createService().getNomenclatureByGuid(
                        prefs.getDecryptedPref("user_token"),
                        nomenclatureGuid
                    ).enqueue(ScanNomenclatureAndSeriesCallback(this, nomenclatureGuid, seriesBarcode))
                    return
                }

                // Without a series part only the product is looked up, keyed by its guid.
                if (packageInfo != null && packageInfo.second.isEmpty()) {
                    val nomenclatureGuid = packageInfo.first
                    setLoading(true)
                    apiClient.createService().getNomenclatureByGuid(
                        prefs.getDecryptedPref("user_token"),
                        nomenclatureGuid
                    ).enqueue(ScanNomenclatureCallback(this, nomenclatureGuid))
                    return
                }

                // Anything else is sent as a plain product barcode.
                setLoading(true)
                apiClient.createService().getNomenclature(
                    prefs.getDecryptedPref("user_token"),
                    barcode
                ).enqueue(ScanNomenclatureCallback(this, barcode))
            }

            State.DONE -> return
        }
    }

    /**
     * Sums recorded quantities for a product and characteristic; an empty seriesGuid sums all
     * series, for example balances 2 for series A and 3 for series B give 5 for "" and 2 for "A".
     */
    fun balanceFor(nomGuid: String, charGuid: String, seriesGuid: String): Double {
        return balances
            .filter { it.nomenclatureGuid == nomGuid && it.characteristicGuid == charGuid && (seriesGuid.isEmpty() || it.seriesGuid == seriesGuid) }
            .sumOf { it.quantity }
    }

    /**
     * Finds the series for the pending position among local balances, matching the guid when
     * byGuid is true and the series number otherwise, both case-insensitively; a hit opens the
     * quantity dialog and a miss asks the server.
     */
    fun resolveSeries(seriesKey: String, byGuid: Boolean) {
        val pos = pendingPosition ?: return
        val balance = balances.firstOrNull {
            it.nomenclatureGuid == pos.nomenclatureGuid && it.characteristicGuid == pos.characteristicGuid &&
                ((byGuid && it.seriesGuid.equals(seriesKey, ignoreCase = true)) ||
                    (!byGuid && it.seriesNumber.equals(seriesKey, ignoreCase = true)))
        }

        if (balance != null) {
            dialog?.dismiss()
            showQtyDialog(pos, balance.seriesGuid, seriesLabelOf(balance), balanceFor(pos.nomenclatureGuid, pos.characteristicGuid, balance.seriesGuid), null)
            return
        }

        setLoading(true)
        apiClient.createService().getSeries(
            prefs.getDecryptedPref("user_token"),
            seriesKey,
            ""
        ).enqueue(ResolveSeriesInDialogCallback(this, seriesKey, pos))
    }

    /**
     * The confirm button is only touched in COUNT, since it is hidden in the other states.
     */
    fun setLoading(loading: Boolean) {
        busy = loading
        binding.stateView.hide()
        if (state == State.COUNT) binding.confirmButton.isEnabled = !loading
    }

    /**
     * Shows exactly the views of the current state and then rebuilds the list, so it is safe to
     * call after any change of state or data.
     */
    fun renderState() {
        binding.doneText.visibility = View.GONE
        when (state) {
            State.WAIT_CELL -> {
                showInfoState(getString(R.string.cell_inventory_scan_cell))
                binding.cellText.visibility = View.GONE
                binding.list.visibility = View.GONE
                binding.confirmButton.visibility = View.GONE
                binding.doneButton.visibility = View.GONE
                binding.actionsRow.visibility = View.VISIBLE
            }
            State.COUNT -> {
                showInfoState(getString(R.string.cell_inventory_count_hint))
                binding.cellText.text = getString(R.string.inventory_info_cell, cell?.cellName ?: "")
                binding.cellText.visibility = View.VISIBLE
                binding.list.visibility = View.VISIBLE
                binding.confirmButton.text = getString(R.string.inventory_btn_confirm)
                binding.confirmButton.visibility = View.VISIBLE
                // Confirm stays disabled until at least one counted line exists.
                binding.confirmButton.isEnabled = countedLines.isNotEmpty()
                binding.doneButton.visibility = View.GONE
                binding.actionsRow.visibility = View.GONE
            }
            State.DONE -> {
                binding.doneText.text = getString(R.string.inventory_cells_done_text, cell?.cellName ?: "")
                binding.doneText.visibility = View.VISIBLE
                binding.cellText.visibility = View.GONE
                binding.list.visibility = View.GONE
                binding.confirmButton.visibility = View.GONE
                binding.doneButton.text = getString(R.string.inventory_cells_next)
                binding.doneButton.visibility = View.VISIBLE
                binding.actionsRow.visibility = View.VISIBLE
            }
        }
        refreshList()
    }

    /**
     * A new adapter is created on each call from the current lists rather than updating the old
     * one.
     */
    fun refreshList() {
        val entries = buildFlatEntries()
        binding.list.adapter = SingleListAdapter(this, entries, countedLines)
        if (state == State.COUNT) binding.confirmButton.isEnabled = countedLines.isNotEmpty()
    }

    sealed class FlatEntry {
        class PositionEntry(val pos: CountPosition) : FlatEntry()
        class SeriesEntry(val line: CountedLine) : FlatEntry()
    }

    /**
     * Builds the visible rows: a position with series lines becomes one row per series line,
     * otherwise it stays a single row; lines with an empty seriesGuid never get their own row and
     * are shown through the position row.
     */
    fun buildFlatEntries(): ArrayList<FlatEntry> {
        val entries = ArrayList<FlatEntry>()
        for (pos in positions) {
            val seriesLines = countedLines.filter {
                it.seriesGuid.isNotEmpty() && it.nomenclatureGuid == pos.nomenclatureGuid && it.characteristicGuid == pos.characteristicGuid
            }
            if (seriesLines.isEmpty()) {
                entries.add(FlatEntry.PositionEntry(pos))
            } else {
                for (line in seriesLines) entries.add(FlatEntry.SeriesEntry(line))
            }
        }
        return entries
    }

    /**
     * Draws two kinds of rows from the flat entry list; countedLines is used to total quantities
     * for position rows.
     */
    class SingleListAdapter(
        context: Context,
        private val entries: List<FlatEntry>,
        private val countedLines: List<CountedLine>
    ) : ArrayAdapter<FlatEntry>(context, R.layout.item_inventory_item, entries) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_inventory_item, parent, false)
            val titleText = view.findViewById<TextView>(R.id.titleText)
            val countText = view.findViewById<TextView>(R.id.countText)

            // Recycled views are reused, so every branch sets both text views to avoid showing
            // stale values.
            when (val entry = entries[position]) {
                is FlatEntry.PositionEntry -> {
                    val pos = entry.pos
                    val charSuffix = if (pos.characteristic.isEmpty()) "" else " [${pos.characteristic}]"
                    var displayName = pos.name + charSuffix
                    if (pos.overage) {
                        displayName += context.getString(R.string.inventory_cells_action_surplus)
                    }
                    // Only the series suffix is coloured, the span starting right after the name.
                    if (pos.series) {
                        val suffix = context.getString(R.string.cell_inventory_series_suffix)
                        val sp = SpannableStringBuilder(displayName + suffix)
                        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), displayName.length, displayName.length + suffix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        titleText.text = sp
                    } else {
                        titleText.text = displayName
                    }

                    // The total covers every counted line of the position, with or without a
                    // series; the count stays blank when nothing has been counted yet.
                    var totalCounted = 0.0
                    val seriesLines = countedLines.filter { it.nomenclatureGuid == pos.nomenclatureGuid && it.characteristicGuid == pos.characteristicGuid }
                    for (line in seriesLines) totalCounted += line.counted
                    countText.text = if (countedLines.any { it.nomenclatureGuid == pos.nomenclatureGuid && it.characteristicGuid == pos.characteristicGuid }) formatQty(totalCounted) else ""
                }

                is FlatEntry.SeriesEntry -> {
                    val line = entry.line
                    val charSuffix = if (line.characteristic.isEmpty()) "" else " [${line.characteristic}]"
                    val base = "\u2022 " + line.name + charSuffix
                    val seriesPart = if (line.seriesLabel.isNotEmpty()) " (${line.seriesLabel})" else ""
                    val sp = SpannableStringBuilder(base + seriesPart)
                    if (seriesPart.isNotEmpty()) {
                        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), base.length, base.length + seriesPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    val diff = line.diff()
                    // The difference is shown only when non-zero; a negative value carries its own
                    // minus sign from formatQty, so only "+" is added, for example accounted 5 and
                    // counted 3 give "-2".
                    if (diff != 0.0) {
                        val sign = if (diff > 0) "+" else ""
                        val suffix = context.getString(R.string.inventory_cells_surplus, sign + formatQty(diff))
                        sp.append(suffix)
                        // The error colour spans from the end of the series label to the end of
                        // the appended difference.
                        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorError)), base.length + seriesPart.length, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    titleText.text = sp
                    countText.text = formatQty(line.counted)
                }
            }
            return view
        }
    }

    /**
     * Edits the counted quantity of one position and series; line is the existing counted line
     * when editing, which also enables deleting it.
     */
    fun showQtyDialog(
        position: CountPosition,
        seriesGuid: String,
        seriesLabel: String,
        balance: Double,
        line: CountedLine?
    ) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Prefills with the counted value when editing, or with the recorded balance for a new
            // count.
            setText(formatQty(line?.counted ?: balance))
            setSelection(text.length)
            requestFocus()
        }

        val charSuffix = if (position.characteristic.isEmpty()) "" else " [${position.characteristic}]"
        var title = position.name + charSuffix
        if (seriesLabel.isNotEmpty()) title += " ($seriesLabel)"

        val builder = MaterialAlertDialogBuilder(this).apply {
            setTitle(title)
            setMessage(getString(R.string.inventory_cells_dialog_qty_in_cell, formatQty(balance)))
            setView(input)
            // A comma is accepted as decimal separator; unparsable text becomes 0, which
            // upsertCountedLine treats as removing the line.
            setPositiveButton(android.R.string.ok) { _, _ ->
                val qty = input.text.toString().trim().replace(',', '.').toDoubleOrNull() ?: 0.0
                upsertCountedLine(position, seriesGuid, seriesLabel, balance, qty)
            }
            setNegativeButton(android.R.string.cancel, null)
            if (line != null) {
                setNeutralButton(R.string.inventory_btn_delete_position) { _, _ ->
                    countedLines.remove(line)
                    refreshList()
                }
            }
        }

        val createdDialog = builder.create()
        // Forces the soft keyboard open so the quantity can be typed at once.
        createdDialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        createdDialog.show()
    }

    /**
     * Asks for the series of a position that is counted by series; while open, scans are routed
     * here through awaitingSeries and pendingPosition.
     */
    fun showSeriesPrompt(position: CountPosition) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            requestFocus()
        }
        awaitingSeries = true
        pendingPosition = position

        val builder = MaterialAlertDialogBuilder(this).apply {
            setTitle(position.name)
            setMessage(getString(R.string.inventory_cells_series_prompt))
            setView(input)
            // In every submit path the key comes from a "series:" prefix, else the series part of
            // a nomenclature barcode, else the raw text.
            setPositiveButton(android.R.string.ok) { _, _ ->
                val scannedValue = input.text.toString().trim()
                val seriesPart = TsplBuilder.parseNomenclatureBarcode(scannedValue)?.second
                val seriesKey = if (scannedValue.startsWith("series:")) scannedValue.removePrefix("series:") else seriesPart ?: scannedValue
                if (seriesKey.isEmpty()) {
                    input.text?.clear()
                    return@setPositiveButton
                }
                dialog?.dismiss()
                resolveSeries(seriesKey, byGuid = true)
                awaitingSeries = false
            }
            setNegativeButton(android.R.string.cancel, null)
            // Any dismissal, including cancel, stops routing scans to the prompt.
            setOnDismissListener { awaitingSeries = false }
        }

        val createdDialog = builder.create()
        createdDialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Enter keys submit the prompt; if the field is empty the scan field text is used, and the
        // key is consumed even when nothing is submitted.
        createdDialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
                val scannedValue = input.text.toString().trim().ifEmpty { scanInput?.text?.toString()?.trim() ?: "" }
                if (scannedValue.isEmpty()) return@OnKeyListener true
                val seriesPart = TsplBuilder.parseNomenclatureBarcode(scannedValue)?.second
                val seriesKey = if (scannedValue.startsWith("series:")) scannedValue.removePrefix("series:") else seriesPart ?: scannedValue
                if (seriesKey.isNotEmpty()) {
                    awaitingSeries = false
                    dialog?.dismiss()
                    resolveSeries(seriesKey, byGuid = true)
                }
                return@OnKeyListener true
            }
            false
        })
        createdDialog.show()
        // Set after show so the button handler replaces the default one, which would close the
        // dialog even on empty input; here an empty key keeps the prompt open and clears the
        // field.
        createdDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val scannedValue = input.text.toString().trim()
            val seriesPart = TsplBuilder.parseNomenclatureBarcode(scannedValue)?.second
            val seriesKey = if (scannedValue.startsWith("series:")) scannedValue.removePrefix("series:") else seriesPart ?: scannedValue
            if (seriesKey.isEmpty()) {
                input.text?.clear()
                return@setOnClickListener
            }
            createdDialog.dismiss()
            awaitingSeries = false
            resolveSeries(seriesKey, byGuid = true)
        }
        // Stored last so resolveSeries and processBarcode can reach the prompt and its field.
        dialog = createdDialog
        scanInput = input
    }

    /**
     * Adds, updates or removes one counted line; a count of 0 removes the line, and baseline is
     * stored only when a line is created.
     */
    private fun upsertCountedLine(
        position: CountPosition,
        seriesGuid: String,
        seriesLabel: String,
        baseline: Double,
        counted: Double
    ) {
        // Without a series, the line is matched by product and characteristic only, and only the
        // first match is updated.
        if (seriesGuid.isEmpty()) {
            val existing = countedLines.filter { it.seriesGuid.isEmpty() && it.nomenclatureGuid == position.nomenclatureGuid && it.characteristicGuid == position.characteristicGuid }
            if (counted == 0.0) {
                countedLines.removeAll(existing)
            } else if (existing.isEmpty()) {
                countedLines.add(CountedLine(position.nomenclatureGuid, position.characteristicGuid, position.name, position.characteristic, "", "", baseline, counted))
            } else {
                existing.first().counted = counted
            }
            refreshList()
            return
        }

        // With a series, the match also requires the series guid, compared case-insensitively.
        val existingSeries = countedLines.firstOrNull {
            it.nomenclatureGuid == position.nomenclatureGuid && it.characteristicGuid == position.characteristicGuid && it.seriesGuid.equals(seriesGuid, ignoreCase = true)
        }
        if (counted == 0.0) {
            if (existingSeries != null) countedLines.remove(existingSeries)
        } else if (existingSeries == null) {
            countedLines.add(CountedLine(position.nomenclatureGuid, position.characteristicGuid, position.name, position.characteristic, seriesGuid, seriesLabel, baseline, counted))
        } else {
            existingSeries.counted = counted
        }
        refreshList()
    }

    fun showMessage(message: String) = showToast(message)

    /** Empties the scan field of the open prompt, ready for the next scan. */
    fun resetInput() {
        scanInput?.text?.clear()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Merges a scanned pack into the count: box items are keyed by product, characteristic and
     * series, totalled, and compared with what is already counted, and only keys whose count rises
     * change the lists.
     */
    fun applyPackingBox(box: PackingBoxDto) {
        // Items without their own name take the box's nomenclature name.
        val boxItems = box.items.map {
            BoxItem(
                it.seriesGuid,
                it.quantity,
                it.nomenclatureGuid,
                if (it.nomenclatureName.isNotEmpty()) it.nomenclatureName else box.nomenclatureName,
                it.characteristicGuid,
                it.characteristic,
                it.seriesNumber,
                it.seriesExpiration
            )
        }
        val sel = countedLines.map { Fact(it.nomenclatureGuid, it.characteristicGuid, it.seriesGuid, it.counted) }
        val ufSized = balances.map { Fact(it.nomenclatureGuid, it.characteristicGuid, it.seriesGuid, it.quantity) }

        val merge: MergeOutcome = run {
            // An item with a series but without a nomenclature can only be resolved by the server
            for (item in boxItems) {
                // One series item without a nomenclature makes the whole box unusable locally, and
                // nothing is changed.
                if (item.seriesGuid.trim().lowercase(Locale.ROOT).isNotEmpty() &&
                    item.nomenclatureGuid.trim().lowercase(Locale.ROOT).isEmpty()
                ) {
                    return@run EmptyOutcome.instance
                }
            }

            // Largest quantity already counted per key
            val selectedByKey = HashMap<PackKey, Double>()
            for (fact in sel) {
                val key = PackKey(
                    MergeOutcome.normalize(fact.nomenclatureGuid),
                    MergeOutcome.normalize(fact.characteristicGuid),
                    MergeOutcome.normalize(fact.seriesGuid)
                )
                // If several counted lines share a key the largest count wins.
                selectedByKey[key] = maxOf(selectedByKey[key] ?: 0.0, fact.value)
            }

            // Total cell balance per key
            val balanceByKey = HashMap<PackKey, Double>()
            for (fact in ufSized) {
                val key = PackKey(
                    MergeOutcome.normalize(fact.nomenclatureGuid),
                    MergeOutcome.normalize(fact.characteristicGuid),
                    MergeOutcome.normalize(fact.seriesGuid)
                )
                balanceByKey[key] = (balanceByKey[key] ?: 0.0) + fact.value
            }

            // Items without a series or with a quantity of 0 or less are skipped and counted for
            // the final message.
            val plans = ArrayList<Plan>()
            val boxQtyByKey = LinkedHashMap<PackKey, Double>()
            val firstItemByKey = HashMap<PackKey, BoxItem>()
            var skippedNoSeries = 0
            var skippedQuantity = 0
            for (item in boxItems) {
                if (MergeOutcome.normalize(item.seriesGuid).isEmpty()) {
                    skippedNoSeries++
                    continue
                }
                val qty = item.quantity
                if (qty <= 0.0) {
                    skippedQuantity++
                    continue
                }
                val key = PackKey(
                    MergeOutcome.normalize(item.nomenclatureGuid),
                    MergeOutcome.normalize(item.characteristicGuid),
                    MergeOutcome.normalize(item.seriesGuid)
                )
                boxQtyByKey[key] = (boxQtyByKey[key] ?: 0.0) + qty
                if (!firstItemByKey.containsKey(key)) {
                    firstItemByKey[key] = item
                }
            }
            // The new count is the larger of the counted and box quantities; for example a box
            // total of 2 plus 3 gives 5, so a counted 4 becomes 5 and is marked changed, while a
            // counted 6 stays 6 and is left unchanged.
            for ((key, boxQty) in boxQtyByKey) {
                val item = firstItemByKey[key]!!
                val selectedQty = selectedByKey[key]
                val accounted = balanceByKey[key] ?: 0.0
                val newCounted = maxOf(selectedQty ?: 0.0, boxQty)
                // The last two arguments pass whether the key was not counted yet and whether the
                // new count is higher than the old one.
                plans.add(Plan(item, accounted, newCounted, selectedQty == null, selectedQty == null || newCounted > selectedQty))
            }
            OkOutcome(plans, skippedNoSeries, skippedQuantity)
        }

        if (merge is EmptyOutcome) {
            showToast(getString(R.string.cell_inventory_pack_need_server))
            signalScanFeedback()
        } else if (merge is OkOutcome) {
            // Cached before applying, so scanning the same box again reuses it.
            packingBox = box
            var changedPositions = 0
            for (plan in merge.plans) {
                if (!plan.isChanged) continue
                changedPositions++
                val item = plan.item
                val charGuid = item.characteristicGuid

                var pos = positions.firstOrNull {
                    it.nomenclatureGuid.equals(item.nomenclatureGuid, ignoreCase = true) && it.characteristicGuid.equals(charGuid, ignoreCase = true)
                }

                if (pos == null) {
                    // A position missing from the list is created as series-counted and flagged as
                    // overage when the cell holds no recorded quantity for the key (0.0001 or
                    // less).
                    pos = CountPosition(item.nomenclatureGuid, charGuid, item.nomenclatureName, item.characteristic, series = true, accounted = plan.accounted, overage = plan.accounted <= 1e-4)
                    positions.add(pos)
                }

                val existing = countedLines.firstOrNull {
                    it.nomenclatureGuid.equals(item.nomenclatureGuid, ignoreCase = true) &&
                        it.characteristicGuid.equals(charGuid, ignoreCase = true) &&
                        it.seriesGuid.equals(item.seriesGuid, ignoreCase = true)
                }

                if (existing != null) {
                    // Existing lines keep their baseline and only receive the new count.
                    existing.counted = plan.newCounted
                } else {
                    val number = item.seriesNumber
                    val expiration = item.seriesExpiration
                    // Same label format as seriesLabelOf: number and expiration joined by a middle
                    // dot, or whichever of the two is present.
                    val labelOf = when {
                        number.isNotEmpty() && expiration.isNotEmpty() -> "$number \u00B7 $expiration"
                        number.isNotEmpty() -> number
                        else -> expiration
                    }
                    countedLines.add(CountedLine(pos.nomenclatureGuid, pos.characteristicGuid, pos.name, pos.characteristic, item.seriesGuid, labelOf, plan.accounted, plan.newCounted))
                }
            }

            refreshList()

            // Skipped items are reported together with the number of changed rows.
            val skipped = merge.skippedNoSeries + merge.skippedQuantity
            val msg = if (changedPositions == 0) getString(R.string.toast_box_all_recorded) else getString(R.string.cell_inventory_pack_expanded, changedPositions)
            if (skipped > 0) {
                showInfoState(buildString {
                    append(msg)
                    append(getString(R.string.toast_box_skipped, skipped))
                })
            } else {
                showInfoState(msg)
            }
        }
    }

    companion object {
        /**
         * Builds the series text as number and expiration joined by a middle dot, or whichever one
         * is non-empty.
         */
        fun seriesLabelOf(dto: CellBalanceDto): String {
            val no = dto.seriesNumber
            val ex = dto.seriesExpiration
            return when {
                no.isNotEmpty() && ex.isNotEmpty() -> "$no \u00B7 $ex"
                no.isNotEmpty() -> no
                else -> ex
            }
        }

        /**
         * Drops the fraction when the value is whole, for example 3.0 gives "3" and 2.5 gives
         * "2.5".
         */
        fun formatQty(value: Double): String {
            val long = value.toLong()
            return if (value == long.toDouble()) long.toString() else value.toString()
        }

        /**
         * Same label rules as the balance overload, for series returned by the server.
         */
        fun seriesLabelOf(dto: SeriesDto): String {
            val no = dto.seriesNumber
            val ex = dto.seriesExpiration
            return when {
                no.isNotEmpty() && ex.isNotEmpty() -> "$no \u00B7 $ex"
                no.isNotEmpty() -> no
                else -> ex
            }
        }
    }
}
