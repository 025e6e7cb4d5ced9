/*
 * Runs a scanner-driven transfer of goods from one warehouse cell to another cell of the same
 * warehouse as a five-step state machine held in state. processBarcode routes each scan by the
 * current step. Cell scans go through resolveCell, while item and series scans are matched against
 * positions and end in toggleLine or showQuantityDialog, which both write into selectedLines.
 * Server lookups are asynchronous Retrofit calls that raise loading first and clear it in their
 * callbacks, and while loading is set most scans are dropped. After each change of step or
 * selection, render or refreshAdapter rebuilds the visible views and the list. The list shows each
 * position's available amount and the quantity already chosen for it. Balance loading and
 * submission replies arrive through separate callback classes that write straight into this
 * activity's internal fields.
 */
package com.renvotro.tsd

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.SeriesDto
import app.printer2.TsplBuilder
import com.renvotro.tsd.scan.BaseScanActivity2
import app.scan.input.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityCellTransferBinding

/**
 * Сценарий перемещения между ячейками того же склада: сначала
 * отсканировать исходную ячейку, затем выбрать ТМЦ + серии в ней, после чего
 * сканировать другую ячейку *того же* склада и создать перемещение.
 *
 * 1) WAIT_SOURCE_CELL — ждём скан `box:`. Ячейка должна принадлежать складу
 *    сессии. Подгружаем её остатки.
 * 2) SELECT_ITEMS — список позиций ячейки (позиция = номенклатура +
 *    характеристика + серия). Скан товара или серии открывает ввод количества.
 *    Кнопка «Указать ячейку назначения» переводит в следующий шаг.
 * 3) WAIT_TARGET_CELL — ждём скан `box:` другой ячейки. Та же проверка по
 *    складу: не сама себя и не чужой склад — переместить нельзя.
 * 4) CONFIRM — справка «из → в» + кнопка «Создать перемещение».
 * 5) DONE — номер созданного перемещения; кнопка «Новое перемещение».
 */
class CellTransferActivity : BaseScanActivity2() {

    /**
     * Internal rather than private so the callback classes in this package can reach the binding,
     * preferences and API client.
     */
    internal lateinit var binding: ActivityCellTransferBinding
    internal lateinit var prefs: AppPreferences
    internal lateinit var apiClient: ApiClient
    /**
     * Set only through setLoading. While true, processBarcode ignores every scan except admin:
     * codes and scans aimed at an open series picker.
     */
    @JvmField internal var loading = false

    /**
     * Each assignment in this flow is followed by render(), which is what makes a step change
     * visible.
     */
    internal var state = State.WAIT_SOURCE_CELL
    /**
     * Assigned by CellTransferLoadBalancesCallback only after non-empty balances arrive, so a
     * failed or empty source scan leaves any earlier selection as it was.
     */
    internal var selectedCell: CellDto? = null       // исходная ячейка
    internal var targetCell: CellDto? = null         // ячейка назначения

    /**
     * Raw balance rows of the source cell, kept unmerged. They are filled by the balances callback
     * and cleared on reset.
     */
    internal val sourceBalances = mutableListOf<CellBalanceDto>()
    /**
     * One entry per distinct nomenclature, characteristic and series, with series compared
     * ignoring case. Built from sourceBalances, it backs the list adapter.
     */
    internal val positions = mutableListOf<SourcePosition>()
    /**
     * Holds what will be moved. There is at most one line per nomenclature, characteristic and
     * series key, because toggleLine and the quantity dialog both look for an existing line before
     * adding one.
     */
    internal val selectedLines = mutableListOf<SelectedLine>()

    /**
     * Set when the series picker opens. While it is true, processBarcode hands scans to the picker
     * instead of the step logic.
     */
    internal var pickingNomenclature = false
    /**
     * The open picker dialog, which resolveSeries dismisses on a match. Below it are the picker's
     * text field, which receives non-series scans and is read on Enter, and the candidate
     * positions that series are searched among.
     */
    internal var activeDialog: AlertDialog? = null
    internal var pickerInput: EditText? = null
    internal var pendingCandidates: List<SourcePosition> = emptyList()

    enum class State { WAIT_SOURCE_CELL, SELECT_ITEMS, WAIT_TARGET_CELL, CONFIRM, DONE }

    /** Позиция из остатков ячейки-источника. */
    class SourcePosition(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val name: String,
        val characteristic: String,
        var series: Boolean,
        val seriesGuid: String,
        val seriesNumber: String,
        val seriesExpiration: String,
        var seriesNumberRequired: Boolean,
        var available: Double
    ) {
        /**
         * Joins number and expiration with " · " when both are present, otherwise uses whichever
         * one is non-empty. It is empty when neither is set, and then the adapter and dialog
         * titles show no series part.
         */
        val seriesLabel: String
            get() = when {
                seriesNumber.isNotEmpty() && seriesExpiration.isNotEmpty() -> "$seriesNumber · $seriesExpiration"
                seriesNumber.isNotEmpty() -> seriesNumber
                else -> seriesExpiration
            }
    }

    /** Выбранная строка для перехода в перемещение. */
    class SelectedLine(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val name: String,
        val characteristic: String,
        val seriesGuid: String,
        val seriesLabel: String,
        var maxAvailable: Double,
        var quantity: Double
    ) {
        /**
         * The display label is sent as seriesNumber, so a series that has an expiration sends the
         * joined "number · expiration" text rather than the bare number.
         */
        fun toOperationItem() = OperationItem(
            nomenclatureGuid = nomenclatureGuid,
            characteristicGuid = characteristicGuid,
            quantity = quantity,
            seriesGuid = seriesGuid,
            seriesNumber = seriesLabel
        )
    }

    companion object {
        /** Целые количества без дробной части, остальные как есть. */
        fun formatQty(d: Double): String {
            // Compares the value with its truncated Long. For example, 3.0 becomes "3" while 2.5
            // keeps Double.toString output "2.5".
            val l = d.toLong()
            return if (d == l.toDouble()) l.toString() else d.toString()
        }
    }

    /**
     * List rows for positions. Each row shows the name with the characteristic in brackets, the
     * series label in accent green, the available amount and the total quantity already selected
     * for that position.
     */
    class BalanceListAdapter(
        context: Context,
        private val items: List<SourcePosition>,
        private val selectedLines: List<SelectedLine>
    ) : ArrayAdapter<SourcePosition>(context, R.layout.item_balance_row, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled convertView is safe to reuse because all three text fields are set below
            // on every call.
            val v = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.item_balance_row, parent, false)
            val item = items[position]
            val nameView = v.findViewById<TextView>(R.id.balance_name)
            val charSuffix = if (item.characteristic.isEmpty()) "" else " [${item.characteristic}]"
            val label = "${item.name}$charSuffix"
            val ss = android.text.SpannableStringBuilder(label)
            // Only the appended series suffix is colored. The span starts at the length before
            // appending, so for "Milk [1L]" plus " (A12)" it covers just the last six characters.
            if (item.series && item.seriesLabel.isNotEmpty()) {
                val seriesPart = " (${item.seriesLabel})"
                val start = ss.length
                ss.append(seriesPart)
                ss.setSpan(
                    android.text.style.ForegroundColorSpan(ContextCompat.getColor(context, R.color.accentGreen)),
                    start, ss.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Matching is by nomenclature, characteristic and series ignoring case. The matching
            // quantities are summed, and with no match the last column is left blank.
            val chosen = selectedLines.filter {
                it.nomenclatureGuid == item.nomenclatureGuid &&
                    it.characteristicGuid == item.characteristicGuid &&
                    it.seriesGuid.equals(item.seriesGuid, ignoreCase = true)
            }
            nameView.text = ss
            v.findViewById<TextView>(R.id.balance_qty).text = formatQty(item.available)
            v.findViewById<TextView>(R.id.balance_in_printer).text =
                if (chosen.isEmpty()) "" else formatQty(chosen.sumOf { it.quantity })
            return v
        }
    }

    /**
     * The binding, preferences and API client are created before the first render, since render
     * and every network call read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCellTransferBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.txtTitle.text = getString(R.string.menu_move_cells_flow)
        updateHeaderViews()

        binding.listPositions.onItemClickListener = ItemClickRouter(this, 1)
        binding.btnAction.setOnClickListener(CellTransferClickListener(this, 0))
        binding.backButton.setOnClickListener(CellTransferClickListener(this, 1))
        // The new-transfer button acts only in DONE; in any other state a tap does nothing.
        binding.btnNewTransfer.setOnClickListener {
            when (state) {
                State.DONE -> resetToCellSelection()
                else -> {}
            }
        }

        // The first render shows the source-cell step, because state starts as WAIT_SOURCE_CELL.
        render()
    }

    /**
     * Sets the visibility of each step-dependent view for the current state, then rebuilds the
     * list. btnNewTransfer is shown here only in DONE and is hidden again by resetToCellSelection,
     * not by render.
     */
    internal fun render() {
        // Сводка видна только на шагах подтверждения и завершения.
        binding.txtSummary.visibility = View.GONE
        when (state) {
            State.WAIT_SOURCE_CELL -> {
                showInfoState(getString(R.string.cell_transfer_scan_source))
                binding.txtSourceCell.visibility = View.GONE
                binding.listPositions.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.scanHint.visibility = View.VISIBLE
            }
            State.SELECT_ITEMS -> {
                showInfoState(getString(R.string.cell_transfer_select_hint))
                binding.txtSourceCell.text = getString(R.string.cell_transfer_from_cell, selectedCell?.cellName.orEmpty())
                binding.txtSourceCell.visibility = View.VISIBLE
                binding.listPositions.visibility = View.VISIBLE
                binding.btnAction.apply { text = getString(R.string.cell_transfer_next); visibility = android.view.View.VISIBLE; isEnabled = true }
                binding.scanHint.visibility = View.GONE
            }
            State.WAIT_TARGET_CELL -> {
                showInfoState(getString(R.string.cell_transfer_scan_target))
                binding.txtSourceCell.visibility = View.VISIBLE      // исходная ячейка остаётся видимой
                binding.listPositions.visibility = View.VISIBLE
                binding.btnAction.visibility = View.GONE         // на этом шаге только сканер
                binding.scanHint.visibility = View.GONE
            }
            State.CONFIRM -> {
                binding.txtSummary.text = getString(R.string.cell_transfer_between_cells,
                    selectedCell?.cellName.orEmpty(), targetCell?.cellName.orEmpty())
                binding.txtSummary.visibility = View.VISIBLE
                showInfoState(getString(R.string.cell_transfer_confirm_hint))
                binding.txtSourceCell.visibility = View.GONE
                binding.listPositions.visibility = View.VISIBLE
                binding.btnAction.apply { text = getString(R.string.cell_transfer_submit); visibility = android.view.View.VISIBLE; isEnabled = true }
                binding.scanHint.visibility = View.GONE
            }
            State.DONE -> {
                // The number comes from the submit callback; if the server sent none, the summary
                // gets an empty string.
                binding.txtSummary.text = getString(R.string.cell_transfer_success, transferNumber.orEmpty())
                binding.txtSummary.visibility = View.VISIBLE
                showInfoState(getString(R.string.cell_transfer_done_hint))
                binding.txtSourceCell.visibility = View.GONE
                binding.listPositions.visibility = View.GONE
                binding.btnAction.visibility = View.GONE
                binding.btnNewTransfer.text = getString(R.string.cell_transfer_one_more)
                binding.btnNewTransfer.visibility = View.VISIBLE
                binding.scanHint.visibility = View.VISIBLE
            }
        }
        // Rebuilt after each step change so the list reflects positions and selectedLines that
        // callbacks may have cleared or refilled.
        refreshAdapter()
    }

    /**
     * Set by CellTransferSubmitCallback from the server reply and cleared on reset. It is shown in
     * the DONE summary.
     */
    internal var transferNumber: String? = null

    /**
     * Creates a new adapter on every call instead of notifying the old one. The adapter holds the
     * live lists, so the rows show their current contents. In SELECT_ITEMS this also re-enables
     * the action button.
     */
    internal fun refreshAdapter() {
        val adapter = BalanceListAdapter(this, positions, selectedLines)
        binding.listPositions.adapter = adapter
        if (state == State.SELECT_ITEMS) {
            binding.btnAction.isEnabled = true
        }
    }

    /**
     * Резолвит ячейку по скану; режим/назначение определяется тем, на каком
     * шаге мы сейчас.
     */
    private fun resolveCell(barcode: String, isSource: Boolean) {
        // Raised before the request, so further scans are dropped until one of the callbacks
        // clears the flag.
        setLoading(true)
        apiClient.createService().getCell(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<CellDto> {
                override fun onResponse(call: Call<CellDto>, response: Response<CellDto>) {
                    setLoading(false)
                    val cell = response.body()
                    // A failed status, a missing body or a blank cell GUID all count as an unknown
                    // cell, and the step does not change.
                    if (!response.isSuccessful || cell == null || cell.cellGuid.isEmpty()) {
                        showMessage(getString(R.string.cell_transfer_cell_not_found))
                        return
                    }
                    // Ячейка должна принадлежать складу сессии — иначе ни
                    // собрать (источник), ни переместить (назначение).
                    if (!cell.warehouseGuid.equals(prefs.warehouseGuid, ignoreCase = true)) {
                        showMessage(getString(R.string.cell_transfer_other_warehouse, cell.warehouseName))
                        return
                    }
                    // Only an addressMode of exactly "none" is rejected, for the source and the
                    // target alike; any other value passes.
                    if (cell.addressMode == "none") {
                        showMessage(getString(R.string.cell_transfer_not_addressed))
                        return
                    }
                    // The source cell is not stored yet. Loading is raised again, and the balances
                    // callback assigns selectedCell only once non-empty balances arrive.
                    if (isSource) {
                        // Подгружаем остатки исходной ячейки.
                        setLoading(true)
                        apiClient.createService().getCellBalances(
                            prefs.getDecryptedPref("user_token"), cell.cellGuid
                        ).enqueue(CellTransferLoadBalancesCallback(this@CellTransferActivity, cell))
                    } else {
                        // Назначение не должно совпадать с источником.
                        if (cell.cellGuid.equals(selectedCell?.cellGuid, ignoreCase = true)) {
                            // The comparison ignores case. When selectedCell is null, a non-empty
                            // GUID never equals it, so the check passes.
                            showMessage(getString(R.string.cell_transfer_same_cell))
                            return
                        }
                        // Accepting the target moves straight to CONFIRM. A later scan there does
                        // not replace the target, because processBarcode only repeats a hint in
                        // that step.
                        targetCell = cell
                        state = State.CONFIRM
                        render()
                    }
                }

                // Network failures leave the step unchanged, so the same scan can be tried again.
                override fun onFailure(call: Call<CellDto>, t: Throwable) {
                    setLoading(false)
                    showMessage(errorMessage(this@CellTransferActivity, t))
                }
            })
    }

    /**
     * Matches picker input against the candidate positions by series GUID or by series number,
     * ignoring case and skipping positions with nothing available. A "series:" prefix is stripped
     * if present, so both raw and prefixed text work. On a hit, a series that requires a number
     * goes through toggleLine; any other opens the quantity dialog with no line prefilled.
     */
    internal fun resolveSeries(barcode: String, matches: List<SourcePosition>) {
        val seriesGuid = barcode.removePrefix("series:")
        val hit = matches.firstOrNull {
            (it.seriesGuid.equals(seriesGuid, ignoreCase = true) ||
                it.seriesNumber.equals(seriesGuid, ignoreCase = true)) && it.available > 0
        }
        if (hit == null) {
            showMessage(getString(R.string.cell_transfer_series_not_in_cell))
            return
        }
        // Dismissed before acting so the next dialog does not open on top of the picker.
        activeDialog?.dismiss()
        if (hit.seriesNumberRequired) toggleLine(hit) else showQuantityDialog(hit, null)
    }

    /**
     * Updates the loading flag and the progress view together. The action button is touched only
     * in SELECT_ITEMS; in other steps it keeps whatever render set.
     */
    internal fun setLoading(isLoading: Boolean) {
        loading = isLoading
        if (isLoading) binding.stateView.showProgress(getString(R.string.loading_lookup))
        else binding.stateView.hide()
        if (state == State.SELECT_ITEMS) {
            binding.btnAction.isEnabled = !isLoading
        }
    }

    /**
     * The available amount is recomputed from the raw sourceBalances, not from position.available.
     * An empty series GUID sums only the balances of that nomenclature and characteristic that
     * have no series. For example, balances of 4 without a series and 6 with one give 4.
     */
    internal fun showQuantityDialog(position: SourcePosition, line: SelectedLine?) {
        val seriesGuid = position.seriesGuid
        val seriesLabel = position.seriesLabel
        val matching = sourceBalances.filter { b ->
            b.nomenclatureGuid == position.nomenclatureGuid &&
                b.characteristicGuid == position.characteristicGuid &&
                b.seriesGuid == seriesGuid
        }
        val available = matching.sumOf { it.quantity }
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Prefills the line's current quantity when editing, otherwise the whole available
            // amount, for example 4 when 4 remain.
            setText(formatQty(line?.quantity ?: available))
            setSelection(text.length)
            requestFocus()
        }
        val title = if (seriesLabel.isNotEmpty()) {
            "${position.name} ($seriesLabel)"
        } else position.name
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(getString(R.string.cell_transfer_remaining, formatQty(available)))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val quantity = input.text.toString().trim().replace(",", ".").toDoubleOrNull() ?: 0.0
                if (quantity <= 0) {
                    showMessage(getString(R.string.move_kids_quantity_invalid))
                    return@setPositiveButton
                }
                // The 0.0001 tolerance lets a quantity equal to a fractional available amount pass
                // despite rounding. On an invalid entry the message is shown, but the dialog still
                // closes because builder buttons dismiss it, and the entry is lost.
                if (quantity > available + 0.0001) {
                    showMessage(getString(R.string.move_kids_quantity_too_big))
                    return@setPositiveButton
                }
                // An existing line with the same key has its quantity replaced, not increased.
                // Otherwise a new line is added with maxAvailable set to this dialog's total.
                val existing = selectedLines.firstOrNull {
                    it.nomenclatureGuid == position.nomenclatureGuid &&
                        it.characteristicGuid == position.characteristicGuid &&
                        it.seriesGuid.equals(seriesGuid, ignoreCase = true)
                }
                if (existing != null) {
                    existing.quantity = quantity
                } else {
                    selectedLines += SelectedLine(
                        nomenclatureGuid = position.nomenclatureGuid,
                        characteristicGuid = position.characteristicGuid,
                        name = position.name,
                        characteristic = position.characteristic,
                        seriesGuid = seriesGuid,
                        seriesLabel = seriesLabel,
                        maxAvailable = available,
                        quantity = quantity
                    )
                }
                refreshAdapter()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .apply {
                // Remove is offered only when editing a known line, and it drops that exact object
                // by identity.
                if (line != null) {
                    setNeutralButton(R.string.do_remove) { _, _ ->
                        selectedLines.removeAll { it === line }
                        refreshAdapter()
                    }
                }
            }
        val d = dialog.create()
        // The keyboard is forced open so the quantity can be typed at once.
        d.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        d.show()
    }

    /**
     * Opens a text dialog for choosing among several positions of one nomenclature by series. The
     * picker fields set here make processBarcode route scans to the dialog. Typed or scanned text
     * is resolved against pendingCandidates when Enter is pressed.
     */
    private fun showNomenclaturePicker(
        nomenclature: NomenclatureDto,
        variants: ArrayList<SourcePosition>
    ) {
        val input = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT; requestFocus() }
        pickingNomenclature = true
        pendingCandidates = variants
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(nomenclature.nomenclatureName)
            .setMessage(getString(R.string.cell_transfer_series_prompt))
            .setView(input)
            .setPositiveButton(android.R.string.ok, DialogActionListener(input, this, variants, 1))
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(DismissResetListener(this, 1))
        val d = dialog.create()
        d.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Enter from a keyboard or scanner submits the text without pressing OK. The event is
        // consumed, so on a miss the dialog stays open with a message.
        d.setOnKeyListener { _, _, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN && event.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                resolveSeries(pickerInput?.text?.toString().orEmpty().trim(), pendingCandidates)
                true
            } else false
        }
        d.show()
        activeDialog = d
        pickerInput = input
    }

    /**
     * A long toast carries every validation and lookup message in this flow.
     */
    internal fun showMessage(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show()
    }

    /**
     * Selects or deselects a position as a whole. An existing line with the same key is removed;
     * otherwise a line with quantity 1 is added. A position with less than 1 available is refused,
     * so 0.5 available shows a message containing "0.5".
     */
    internal fun toggleLine(position: SourcePosition) {
        val line = selectedLines.firstOrNull {
            it.nomenclatureGuid == position.nomenclatureGuid &&
                it.characteristicGuid == position.characteristicGuid &&
                it.seriesGuid.equals(position.seriesGuid, ignoreCase = true)
        }
        if (line != null) selectedLines.remove(line) else {
            if (position.available < 1.0) {
                showMessage(getString(R.string.cell_transfer_qty_too_small, formatQty(position.available)))
                return
            }
            selectedLines += SelectedLine(
                nomenclatureGuid = position.nomenclatureGuid,
                characteristicGuid = position.characteristicGuid,
                name = position.name,
                characteristic = position.characteristic,
                seriesGuid = position.seriesGuid,
                seriesLabel = position.seriesLabel,
                maxAvailable = position.available,
                quantity = 1.0
            )
        }
        refreshAdapter()
    }

    /**
     * Drops everything from the previous transfer and returns to the source-cell step. It is
     * reached from the new-transfer button, which acts only in DONE.
     */
    private fun resetToCellSelection() {
        selectedCell = null
        targetCell = null
        transferNumber = null
        sourceBalances.clear()
        positions.clear()
        selectedLines.clear()
        binding.btnNewTransfer.visibility = View.GONE
        state = State.WAIT_SOURCE_CELL
        render()
    }

    /**
     * Handles a scan in this order of priority. admin: codes always go to sendBarcode. Next, an
     * open series picker takes the scan even while loading. After that, scans are dropped while
     * loading, sendBarcode may consume them, and only then does the current step decide.
     */
    override fun processBarcode(barcode: String) {
        if (barcode.trim().startsWith("admin:")) {
            sendBarcode(barcode)
            return
        }
        // Parsed once up front. It is null when the barcode is not a nomenclature code; otherwise
        // first holds the nomenclature GUID and second the series GUID, which may be empty.
        val guidQr = TsplBuilder.parseNomenclatureBarcode(barcode)
        // Открыт выбор серии: скан серии подбирает позицию, прочее идёт в поле ввода.
        if (pickingNomenclature) {
            val qrSeriesGuid = guidQr?.second
            // With neither a "series:" prefix nor a series part in the code, the scan is treated
            // as text and placed in the picker field, to be confirmed with Enter.
            if (!barcode.startsWith("series:") && (qrSeriesGuid == null || qrSeriesGuid.isEmpty())) {
                pickerInput?.setText(barcode)
            } else {
                val seriesGuid = if (barcode.startsWith("series:")) {
                    barcode.removePrefix("series:")
                } else {
                    // Cannot be null here, because the condition above ruled out both null and
                    // empty whenever the prefix is missing.
                    qrSeriesGuid!!
                }
                resolveSeries(seriesGuid, pendingCandidates)
            }
            return
        }
        // Everything below requires that no request is in flight, so a double scan cannot start
        // two lookups.
        if (loading) return
        // The base class's sendBarcode gets the scan first; if it returns true, nothing else is
        // done.
        if (sendBarcode(barcode)) return
        when (state) {
            State.WAIT_SOURCE_CELL -> {
                if (barcode.startsWith("box:")) {
                    resolveCell(barcode, true)
                } else {
                    showMessage(getString(R.string.cell_transfer_need_box))
                }
            }
            State.SELECT_ITEMS -> {
                if (barcode.startsWith("box:")) {
                    // A cell scan while choosing items is refused with a hint; the target cell is
                    // accepted only in WAIT_TARGET_CELL.
                    showMessage(getString(R.string.cell_transfer_box_later))
                    return
                }
                if (barcode.startsWith("series:")) {
                    val seriesGuid = barcode.removePrefix("series:")
                    // Searches all positions, across every nomenclature, for this series GUID with
                    // stock left; the first hit wins.
                    val position = positions.firstOrNull {
                        it.seriesGuid.equals(seriesGuid, ignoreCase = true) && it.available > 0.0
                    }
                    if (position != null) {
                        if (position.seriesNumberRequired) {
                            toggleLine(position)
                            return
                        }
                        val line = selectedLines.firstOrNull {
                            it.nomenclatureGuid == position.nomenclatureGuid &&
                                it.characteristicGuid == position.characteristicGuid &&
                                it.seriesGuid == position.seriesGuid
                        }
                        showQuantityDialog(position, line)
                        return
                    }
                    // The series is not in the cell's positions, so the server decides whether it
                    // exists elsewhere or not at all.
                    onSeriesQrScanned(seriesGuid)
                    return
                }
                if (guidQr != null) {
                    val nomenclatureGuid = guidQr.first
                    val seriesGuid = guidQr.second
                    // Positions of this nomenclature that have stock, compared ignoring case. The
                    // result is an ArrayList because the picker takes one.
                    val matching = positions.filterTo(ArrayList()) {
                        it.nomenclatureGuid.equals(nomenclatureGuid, ignoreCase = true) && it.available > 0.0
                    }
                    if (matching.isEmpty()) {
                        // With no stocked position here, the GUID is looked up on the server so
                        // the resulting message can name the item.
                        scanNomenclatureByGuid(nomenclatureGuid)
                        return
                    }
                    if (seriesGuid.isNotEmpty()) {
                        val position = matching.firstOrNull { it.seriesGuid.equals(seriesGuid, ignoreCase = true) }
                        if (position != null) {
                            if (position.seriesNumberRequired) {
                                toggleLine(position)
                                return
                            }
                            val line = selectedLines.firstOrNull {
                                it.nomenclatureGuid == position.nomenclatureGuid &&
                                    it.characteristicGuid == position.characteristicGuid &&
                                    it.seriesGuid.equals(position.seriesGuid, ignoreCase = true)
                            }
                            showQuantityDialog(position, line)
                            return
                        }
                        // The code's series GUID is on none of these positions, so the series
                        // number from the server is tried instead.
                        resolveSeriesByGuidInCell(seriesGuid, matching)
                        return
                    }
                    // Without a series part, a single stocked position is used directly, while
                    // several open the picker so a series can be chosen.
                    if (matching.size == 1) {
                        val position = matching[0]
                        if (position.seriesNumberRequired) {
                            toggleLine(position)
                            return
                        }
                        val line = selectedLines.firstOrNull {
                            it.nomenclatureGuid == position.nomenclatureGuid &&
                                it.characteristicGuid == position.characteristicGuid &&
                                it.seriesGuid.equals(position.seriesGuid, ignoreCase = true)
                        }
                        showQuantityDialog(position, line)
                        return
                    }
                    // The picker title comes from the first match. All matches share the
                    // nomenclature GUID but may differ in characteristic.
                    showNomenclaturePicker(
                        NomenclatureDto(
                            nomenclatureGuid = matching[0].nomenclatureGuid,
                            nomenclatureName = matching[0].name,
                            characteristicGuid = matching[0].characteristicGuid,
                            characteristic = matching[0].characteristic
                        ),
                        matching
                    )
                    return
                }
                // Any other barcode is looked up on the server as a nomenclature barcode.
                scanNomenclature(barcode)
            }
            State.WAIT_TARGET_CELL -> {
                if (barcode.startsWith("box:")) {
                    resolveCell(barcode, false)
                } else {
                    showMessage(getString(R.string.cell_transfer_need_box))
                }
            }
            // Scans are not used in CONFIRM; the hint is shown again instead.
            State.CONFIRM -> showMessage(getString(R.string.cell_transfer_confirm_hint))
            State.DONE -> {}
        }
    }

    /** Серия не найдена среди позиций ячейки — уточняем у сервера, существует ли она вообще. */
    private fun onSeriesQrScanned(seriesGuid: String) {
        setLoading(true)
        apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, "")
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    val series = response.body()
                    // A series that exists but is absent from positions gets the "not in cell"
                    // message. A failed or blank reply gets "not found" with the scanned GUID.
                    if (response.isSuccessful && series != null && series.seriesGuid.isNotEmpty()) {
                        showMessage(getString(R.string.cell_transfer_series_not_in_cell))
                    } else {
                        showMessage(getString(R.string.cell_transfer_series_not_found, seriesGuid))
                    }
                }

                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showMessage(errorMessage(this@CellTransferActivity, t))
                }
            })
    }

    /** Ищет позицию ячейки по номеру серии, полученному с сервера по её GUID. */
    private fun resolveSeriesByGuidInCell(seriesGuid: String, matching: List<SourcePosition>) {
        setLoading(true)
        apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, "")
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    val series = response.body()
                    if (!response.isSuccessful || series == null || series.seriesGuid.isEmpty()) {
                        showMessage(getString(R.string.cell_transfer_series_not_found, seriesGuid))
                        return
                    }
                    val seriesNumber = series.seriesNumber
                    // Compared by series number because the code's GUID matched no position GUID.
                    // Only positions in the given matches with stock left count.
                    val position = matching.firstOrNull {
                        it.seriesNumber.equals(seriesNumber, ignoreCase = true) && it.available > 0.0
                    }
                    if (position == null) {
                        showMessage(getString(R.string.cell_transfer_series_not_in_cell))
                        return
                    }
                    // Follows the same split as elsewhere: series requiring a number are toggled,
                    // and others open the quantity dialog prefilled from any existing line.
                    if (!position.seriesNumberRequired) {
                        val line = selectedLines.firstOrNull {
                            it.nomenclatureGuid == position.nomenclatureGuid &&
                                it.characteristicGuid == position.characteristicGuid &&
                                it.seriesGuid.equals(position.seriesGuid, ignoreCase = true)
                        }
                        showQuantityDialog(position, line)
                        return
                    }
                    toggleLine(position)
                }

                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showMessage(errorMessage(this@CellTransferActivity, t))
                }
            })
    }

    /**
     * Server lookup by the raw barcode. A blank GUID in the reply counts as not found, and a hit
     * is then matched against this cell by showNomenclatureMatches.
     */
    private fun scanNomenclature(barcode: String) {
        setLoading(true)
        apiClient.createService().getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nomenclature = response.body()
                    if (!response.isSuccessful || nomenclature == null || nomenclature.nomenclatureGuid.isEmpty()) {
                        showMessage(getString(R.string.scan_not_found, barcode))
                        return
                    }
                    showNomenclatureMatches(nomenclature)
                }

                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showMessage(errorMessage(this@CellTransferActivity, t))
                }
            })
    }

    /**
     * Same as scanNomenclature but by GUID. It is used when a code's nomenclature has no stocked
     * position in the cell.
     */
    private fun scanNomenclatureByGuid(guid: String) {
        setLoading(true)
        apiClient.createService().getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), guid)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nomenclature = response.body()
                    if (!response.isSuccessful || nomenclature == null || nomenclature.nomenclatureGuid.isEmpty()) {
                        showMessage(getString(R.string.scan_not_found, guid))
                        return
                    }
                    showNomenclatureMatches(nomenclature)
                }

                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showMessage(errorMessage(this@CellTransferActivity, t))
                }
            })
    }

    /** Подбирает позиции ячейки для найденной номенклатуры. */
    private fun showNomenclatureMatches(nomenclature: NomenclatureDto) {
        // An empty characteristic on the found nomenclature matches every characteristic.
        // Positions are not filtered by available amount here.
        val matching = positions.filterTo(ArrayList()) {
            it.nomenclatureGuid == nomenclature.nomenclatureGuid &&
                (nomenclature.characteristicGuid.isEmpty() || it.characteristicGuid == nomenclature.characteristicGuid)
        }
        if (matching.isEmpty()) {
            showMessage(getString(R.string.cell_transfer_item_not_in_cell, nomenclature.nomenclatureName))
            return
        }
        if (matching.size == 1) {
            val position = matching[0]
            if (position.seriesNumberRequired) {
                toggleLine(position)
            } else {
                // Opened with no line, so a repeat scan prefills the full available amount.
                // Confirming still finds and updates an existing line with the same key.
                showQuantityDialog(position, null)
            }
        } else {
            showNomenclaturePicker(nomenclature, matching)
        }
    }

}
