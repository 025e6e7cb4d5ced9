/*
 * Drives a scanner screen that moves a quantity of one stock item, optionally a specific series,
 * onto another item or series. It works as a state machine that barcode scans, dialogs and
 * asynchronous Retrofit calls move forward. Scans enter through processBarcode, which routes them
 * by prefix and by the current State to lookup methods. Each lookup's callback fills the from/to
 * fields and advances state, then updateView redraws the screen from state. In cell-first mode a
 * cell scan loads that cell's positive balances, and the item to move is picked from them with its
 * quantity capped by the balance. Series-tracked items go through a series dialog whose result is
 * routed by scanMode, and the shared loading flag makes ordinary scans wait until the current
 * request ends.
 */
package com.renvotro.tsd

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationResponse
import com.renvotro.tsd.net.ResortingRequest
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.scan.BaseScanActivity2
import app.prefs.AppPreferences
import app.printer2.TsplBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils
import widgets.DatePickerDialog
import widgets.ActivityResortingBinding

/**
 * All flow state lives in plain mutable fields that the enqueue callbacks change; on Android,
 * Retrofit delivers those callbacks on the main thread, so they do not race with scans or dialog
 * clicks.
 */
class ResortingActivity : BaseScanActivity2() {

    private lateinit var binding: ActivityResortingBinding
    /**
     * Created in onCreate; it must exist before any scan or isCellFirstMode call, since both read
     * it.
     */
    lateinit var prefs: AppPreferences
    /**
     * Built from prefs in onCreate; every lookup calls createService on it and passes the
     * decrypted user token.
     */
    lateinit var apiClient: ApiClient
    /**
     * Written only through setLoading. While true, processBarcode drops ordinary scans, but scans
     * meant for the open series dialog and prefixed admin codes are handled before this check.
     */
    private var loading = false

    // Current cell
    var cell: CellDto? = null

    // Selected item
    var fromNomenclature: NomenclatureDto? = null
    /**
     * Stays null for items without series tracking; setToItem compares it with the destination
     * series to reject moving a lot onto itself.
     */
    var fromSeries: SeriesDto? = null
    /**
     * Available balance of the chosen source row, set by selectBalance and onSeriesQrScanned
     * before the quantity dialog opens. showQuantityDialog uses it as an upper limit only in
     * cell-first mode and only when it is above zero.
     */
    var fromQuantity: Double = 0.0
    /**
     * Set only after the quantity dialog accepts a value above zero; it is shown in the summary
     * through formatQuantity.
     */
    var enteredQuantity: Double = 0.0

    // Destination
    var toNomenclature: NomenclatureDto? = null
    /**
     * Null when the destination item has no series. Set together with toNomenclature by setToItem.
     */
    var toSeries: SeriesDto? = null

    // Series dialog
    var dialogOpen = false
    /**
     * Holds the last series dialog built by showSeriesDialog. It is dismissed after a successful
     * series lookup, after an auto-series is created, and when OK is pressed with no input.
     */
    var seriesDialog: AlertDialog? = null
    /**
     * Series code field of the open dialog; processBarcode writes raw scans into it when they
     * carry no series GUID.
     */
    var seriesInput: EditText? = null

    // State machine
    enum class State {
        WAIT_CELL,          // Waiting for cell scan (cell-first mode)
        SELECT_FROM_ITEM,   // Scan/select item to move
        ENTER_QTY,          // Item selected, entering quantity
        SCAN_TO_ITEM,       // Scan where to move
        CONFIRM,            // Show summary, ready to submit
        SUBMIT              // Sending
    }
    /**
     * Placeholder start value; onCreate replaces it according to the address mode before the first
     * render.
     */
    var state = State.WAIT_CELL
    /**
     * The same list object is handed to every BalancesAdapter, and ArrayAdapter keeps that
     * reference. So loadBalances refills it in place with clear and addAll rather than replacing
     * it, and the matching methods filter it to resolve scans against the current cell.
     */
    var balances = mutableListOf<CellBalanceDto>()

    // Mode: scanning from item vs scanning to item (for series dialog context)
    private var scanMode = ""   // "from" or "to"

    // ---------- lifecycle ----------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated before anything touches views, including updateHeaderViews
        // and the first updateView.
        binding = ActivityResortingBinding.inflate(layoutInflater)

        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.header.text = getString(R.string.resorting_title)

        updateHeaderViews()

        binding.submitButton.text = getString(R.string.resorting_submit)
        binding.submitButton.setOnClickListener(ButtonClickListener(this, 2))

        // Handle item selection from balances list
        binding.list.onItemClickListener = ItemClickRouter(this, 20)

        // Start at the right state based on address mode
        state = if (isCellFirstMode()) State.WAIT_CELL else State.SELECT_FROM_ITEM
        // The first render shows the prompt for the start state. In cell-first mode the list stays
        // hidden because balances is still empty.
        updateView()
    }

    /**
     * Read fresh from preferences on each call, so routing in processBarcode and the quantity cap
     * follow the current setting rather than the one used at start.
     */
    fun isCellFirstMode(): Boolean {
        return prefs.isWarehouseAddressed
    }

    // ---------- state rendering ----------

    fun updateView() {
        // Labels are built once per render and are empty while a side is unset. For example,
        // before a destination is chosen toName is "", which is only shown in the CONFIRM and
        // SUBMIT summaries.
        val fromName = fromNomenclature?.let { describeItem(it, fromSeries) } ?: ""
        val toName = toNomenclature?.let { describeItem(it, toSeries) } ?: ""

        // Reset common views
        binding.summary.visibility = View.GONE
        // Each render first hides the summary, button and list and shows the scan hint; the
        // branches below then turn on only what their state needs.
        binding.submitButton.visibility = View.GONE
        binding.list.visibility = View.GONE
        binding.scanHint.visibility = View.VISIBLE

        // Only SELECT_FROM_ITEM, CONFIRM and SUBMIT change more than the prompt text.
        when (state) {
            State.WAIT_CELL -> {
                showInfoState(getString(R.string.resorting_scan_cell))
            }
            State.SELECT_FROM_ITEM -> {
                val isWarehouse = isCellFirstMode()
                // The balances list is offered only in cell-first mode and only when the loaded
                // cell has positive rows; otherwise the user is asked to scan the source item.
                if (isWarehouse && balances.isNotEmpty()) {
                    showInfoState(getString(R.string.resorting_select_from_cell))
                    binding.list.visibility = View.VISIBLE
                    binding.scanHint.visibility = View.GONE
                    // A new adapter is created on every render but wraps the same balances list,
                    // so it shows whatever loadBalances last put there.
                    binding.list.adapter = BalancesAdapter(balances)
                } else {
                    showInfoState(getString(R.string.resorting_scan_from))
                }
            }
            State.ENTER_QTY -> {
                showInfoState(getString(R.string.resorting_enter_qty))
            }
            State.SCAN_TO_ITEM -> {
                showInfoState(getString(R.string.resorting_scan_to))
            }
            State.CONFIRM -> {
                // CONFIRM keeps the destination prompt and adds the summary and submit button.
                // processBarcode ignores scans in this state, so the destination can no longer be
                // changed by scanning.
                showInfoState(getString(R.string.resorting_scan_to))
                binding.summary.visibility = View.VISIBLE
                // Format arguments are, in order, the source label, the destination label and the
                // formatted quantity.
                binding.summary.text = getString(
                    R.string.resorting_summary,
                    fromName, toName, formatQuantity(enteredQuantity)
                )
                binding.submitButton.visibility = View.VISIBLE
            }
            State.SUBMIT -> {
                binding.summary.visibility = View.VISIBLE
                binding.summary.text = getString(
                    R.string.resorting_summary,
                    fromName, toName, formatQuantity(enteredQuantity)
                )
                // SUBMIT reuses the summary and puts the button into its loading look.
                setButtonLoading(binding.submitButton, true)
            }
        }

        // The loading look is cleared in every state except SUBMIT, so any render after SUBMIT
        // turns it off.
        when (state) {
            State.SUBMIT -> { /* keep loading spinner on button */ }
            else -> setButtonLoading(binding.submitButton, false)
        }
    }

    // ---------- cell handling (cell-first mode) ----------

    private fun resolveCell(barcode: String) {
        // Loading stays on until a callback runs; both outcomes turn it off first so later scans
        // are accepted again.
        setLoading(true)
        val service = apiClient.createService()
        // Looks the cell up by the text after the box: prefix; the token is read from preferences
        // on every request.
        service.getCell(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<CellDto> {
                override fun onResponse(call: Call<CellDto>, response: Response<CellDto>) {
                    setLoading(false)
                    val c = response.body()
                    if (response.isSuccessful && c != null) {
                        // Only cells whose addressMode is "balances" or "cells" are accepted. Any
                        // other mode leaves the current cell and state untouched.
                        if (c.addressMode != "balances" && c.addressMode != "cells") {
                            showToast(getString(R.string.cell_transfer_not_addressed))
                            return
                        }
                        // Warehouse GUIDs are compared ignoring case. A cell from another
                        // warehouse is refused, and the toast names that cell's warehouse.
                        if (!c.warehouseGuid.equals(prefs.warehouseGuid, ignoreCase = true)) {
                            showToast(getString(R.string.cell_transfer_other_warehouse, c.warehouseName))
                            return
                        }
                        // A new cell clears both sides and both quantities, so a half-built move
                        // from the previous cell cannot carry over. State is not changed here; it
                        // only advances once balances load.
                        cell = c
                        fromNomenclature = null
                        fromSeries = null
                        fromQuantity = 0.0
                        enteredQuantity = 0.0
                        toNomenclature = null
                        toSeries = null
                        // The state change happens in loadBalances, so a cell that loads with no
                        // stock leaves the screen in its earlier state.
                        loadBalances(c.cellGuid)
                    } else {
                        showToast(getString(R.string.cell_transfer_cell_not_found))
                    }
                }

                override fun onFailure(call: Call<CellDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Loads the chosen cell's stock and, if any row is positive, moves to SELECT_FROM_ITEM so
     * updateView shows the list.
     */
    private fun loadBalances(cellGuid: String) {
        setLoading(true)
        val s = apiClient.createService()
        s.getCellBalances(prefs.getDecryptedPref("user_token"), cellGuid)
            .enqueue(object : Callback<List<CellBalanceDto>> {
                override fun onResponse(call: Call<List<CellBalanceDto>>, response: Response<List<CellBalanceDto>>) {
                    setLoading(false)
                    val list = response.body()
                    if (response.isSuccessful && list != null) {
                        // Rows are replaced in place and only positive quantities are kept. For
                        // example, rows with 5, 0 and -1 leave a single row with 5.
                        balances.clear()
                        balances.addAll(list.filter { it.quantity > 0 })
                        (binding.list.adapter as? BalancesAdapter)?.notifyDataSetChanged()
                        // With no positive stock the toast is shown and state is left as it was,
                        // although cell already points to the new cell.
                        if (balances.isEmpty()) {
                            showToast(getString(R.string.cell_transfer_cell_empty))
                            return
                        }
                        state = State.SELECT_FROM_ITEM
                        updateView()
                    } else {
                        // The server's error body is read as text and turned into a message by
                        // DialogUtils.
                        val err = DialogUtils.serverErrorMessage(this@ResortingActivity, response.errorBody()?.string())
                        showToast(err)
                    }
                }
                override fun onFailure(call: Call<List<CellBalanceDto>>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Turns a balance row into the DTOs used by the quantity dialog. A SeriesDto is built only
     * when the row has a series GUID; otherwise the source has no series.
     */
    fun selectBalance(item: CellBalanceDto) {
        val nom = NomenclatureDto(
            nomenclatureGuid = item.nomenclatureGuid,
            nomenclatureName = item.nomenclatureName,
            characteristicGuid = item.characteristicGuid,
            characteristic = item.characteristic
        )
        val series = if (item.seriesGuid.isNotEmpty()) {
            SeriesDto(
                seriesGuid = item.seriesGuid,
                seriesNumber = item.seriesNumber,
                seriesExpiration = item.seriesExpiration,
                nomenclatureGuid = item.nomenclatureGuid,
                nomenclatureName = item.nomenclatureName,
                characteristicGuid = item.characteristicGuid,
                characteristic = item.characteristic
            )
        } else null

        // Must be set before showQuantityDialog, which reads it as the cap in cell-first mode.
        fromQuantity = item.quantity
        showQuantityDialog(nom, series)
    }

    /**
     * The source fields are set as soon as the dialog opens, so they keep this item even if the
     * user cancels. State moves to SCAN_TO_ITEM only when OK is pressed with a valid amount.
     */
    private fun showQuantityDialog(nom: NomenclatureDto, series: SeriesDto?) {
        fromNomenclature = nom
        fromSeries = series

        val qtyText = fromQuantity
        // The cap is enforced only when the screen is in cell-first mode and a positive balance
        // was recorded; in item-first mode any positive amount is accepted.
        val cellFirst = isCellFirstMode() && qtyText > 0

        val etQty = EditText(this)
        // Numeric keyboard with a decimal separator; the text is still parsed and checked below.
        etQty.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        etQty.requestFocus()

        // In capped mode the message shows the maximum, formatted the same way as list quantities.
        val message = if (cellFirst)
            getString(R.string.cell_transfer_qty_max, formatQuantity(qtyText))
        else
            getString(R.string.resorting_enter_qty)

        MaterialAlertDialogBuilder(this).apply {
            setTitle(fromNomenclature?.nomenclatureName)
            setMessage(message)
            setView(etQty)
            // The listener is passed to setPositiveButton, so the dialog closes after the click
            // even when a check fails. A failed check only shows a toast and leaves state
            // unchanged.
            setPositiveButton(android.R.string.ok) { _, _ ->
                val input = etQty.text.toString().trim()
                if (input.isEmpty()) {
                    showToast(getString(R.string.resorting_enter_qty))
                    return@setPositiveButton
                }
                // A comma is accepted as the decimal separator, so "2,5" and "2.5" both give 2.5.
                val parsed = input.replace(',', '.').toDoubleOrNull()
                // Text that does not parse, zero and negative amounts are rejected.
                if (parsed == null || parsed <= 0) {
                    showToast(getString(R.string.invalid_quantity))
                    return@setPositiveButton
                }
                // A tolerance of 0.001 absorbs rounding. With a balance of 5, an entry of 5.0005
                // passes and 5.002 is refused.
                if (cellFirst && parsed > qtyText + 0.001) {
                    showToast(getString(R.string.quantity_exceeds, formatQuantity(parsed), formatQuantity(qtyText)))
                    return@setPositiveButton
                }
                enteredQuantity = parsed
                // From here the next scan is taken as the destination.
                state = State.SCAN_TO_ITEM
                updateView()
            }
            setNegativeButton(android.R.string.cancel, null)
            show()
        }
    }

    // ---------- scan input ----------

    override fun processBarcode(barcode: String) {
        // Codes with the admin: prefix go straight to sendBarcode before any other check, even
        // while a dialog is open or a request is pending.
        if (barcode.trim().startsWith("admin:", ignoreCase = false)) {
            sendBarcode(barcode)
            return
        }

        // Parsed once and used by every branch below. The pair's first part is used as a
        // nomenclature GUID and its second, when not empty, as a series GUID.
        val guidPair = TsplBuilder.parseNomenclatureBarcode(barcode)

        // Handle series dialog
        if (dialogOpen) {
            // While the series dialog is open, every scan goes to it and the state machine is
            // skipped, whether or not a request is pending.
            val seriesGuidFromDialog = guidPair?.second
            // A series: prefix, or an item code with an embedded series GUID, is looked up right
            // away. The prefix wins when both apply.
            if (barcode.startsWith("series:", ignoreCase = false) || (seriesGuidFromDialog != null && seriesGuidFromDialog.isNotEmpty())) {
                val sg = if (barcode.startsWith("series:", ignoreCase = false))
                    barcode.substringAfter("series:").trim()
                else seriesGuidFromDialog!!
                resolveSeriesInDialog(sg)
            } else {
                // Any other scan is treated as a typed series code, which the user confirms with
                // OK.
                seriesInput?.setText(barcode)
            }
            return
        }

        // If sendBarcode returns true the scan is treated as handled and goes no further.
        if (sendBarcode(barcode)) return
        // Scans that arrive during a lookup are dropped, not queued.
        if (loading) return

        when (state) {
            State.WAIT_CELL -> {
                // Expect cell barcode first
                if (!barcode.startsWith("box:", ignoreCase = false)) {
                    // In WAIT_CELL only cell codes are accepted; anything else only shows a toast.
                    showToast(getString(R.string.cell_transfer_need_box))
                    return
                }
                // The prefix is removed and the rest trimmed, so "box: A1 " is looked up as "A1".
                resolveCell(barcode.substringAfter("box:").trim())
            }
            State.SELECT_FROM_ITEM -> {
                // Prefix checks are case-sensitive; "BOX:" counts as neither a cell nor a series
                // code.
                val isCell = barcode.startsWith("box:", ignoreCase = false)
                val isSeries = barcode.startsWith("series:", ignoreCase = false)

                // In cell-first mode the checks run in order: new cell, series code, item code
                // with embedded series, item code without series, and finally a raw barcode
                // lookup.
                if (isCellFirstMode()) {
                    // In cell-first mode, scanning a new cell replaces the current one
                    if (isCell) {
                        // Loading a new cell resets both sides, so a source picked from the old
                        // cell is dropped.
                        resolveCell(barcode.substringAfter("box:").trim())
                        return
                    }
                    // Scanning series to select item
                    if (isSeries) {
                        onSeriesQrScanned(barcode.substringAfter("series:").trim())
                        return
                    }
                    // Scanning item with series embedded
                    if (guidPair != null && guidPair.second.isNotEmpty()) {
                        onSeriesQrScanned(guidPair.second)
                        return
                    }
                    // Scanning plain item - try to find in current cell balances
                    if (guidPair != null && guidPair.second.isEmpty()) {
                        scanNomenclatureInCellByGuid(guidPair.first)
                        return
                    }
                    scanNomenclatureInCell(barcode)
                } else {
                    // Item-first mode: scan the item you want to move
                    if (isCell || isSeries) {
                        showToast(getString(R.string.resorting_scan_from))
                        return
                    }

                    if (guidPair != null) {
                        // An empty series part makes the lookup open the series dialog if the item
                        // is tracked by series.
                        scanNomenclatureForFromByGuid(guidPair.first, guidPair.second)
                    } else {
                        // Plain barcode - try nomenclature
                        scanNomenclatureForFrom(barcode)
                    }
                }
            }
            State.SCAN_TO_ITEM -> {
                // A cell code cannot be a destination; it only shows the destination prompt again.
                if (barcode.startsWith("box:", ignoreCase = false)) {
                    showToast(getString(R.string.resorting_scan_to))
                    return
                }
                // Scanning the destination item or series
                val seriesGuidFromBarcode = when {
                    // A series: prefix is read before any embedded series GUID, and either one
                    // leads to a series lookup.
                    barcode.startsWith("series:", ignoreCase = false) ->
                        barcode.substringAfter("series:").trim()
                    guidPair != null && guidPair.second.isNotEmpty() ->
                        guidPair.second
                    else -> null
                }

                // A series GUID takes priority; a parsed item code without a series comes next,
                // and anything else is looked up as a raw barcode.
                if (seriesGuidFromBarcode != null) {
                    resolveToItemBySeries(seriesGuidFromBarcode)
                } else if (guidPair != null && guidPair.second.isEmpty()) {
                    scanToItemByGuid(guidPair.first)
                } else {
                    // Plain barcode - try as nomenclature
                    onBarcodeScanToItem(barcode)
                }
            }
            else -> {
                // Ignored in other states
            }
        }
    }

    private fun scanNomenclatureInCellByGuid(nomGuid: String) {
        setLoading(true)
        val s = apiClient.createService()
        s.getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), nomGuid)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    // A response with an empty nomenclature GUID is treated the same as not found.
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        // A row matches on nomenclature GUID. The characteristic is compared only
                        // when the scanned item has one, so an item with no characteristic matches
                        // rows of every characteristic.
                        val matches = balances.filter { b ->
                            b.nomenclatureGuid == nom.nomenclatureGuid &&
                            (nom.characteristicGuid.isEmpty() || b.characteristicGuid == nom.characteristicGuid)
                        }
                        // With no matching rows, nothing is selected. With exactly one, it is
                        // opened for quantity entry. With several, for example the same item in
                        // two series, the scan is ambiguous and a toast is shown instead.
                        if (matches.isEmpty()) {
                            showToast(getString(R.string.cell_transfer_item_not_in_cell, nom.nomenclatureName))
                        } else if (matches.size == 1) {
                            selectBalance(matches[0])
                        } else {
                            showToast(getString(R.string.resorting_scan_series_error, nom.nomenclatureName))
                        }
                    } else {
                        showToast(getString(R.string.scan_not_found, nomGuid))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Same matching as the GUID version, but the item is looked up by the raw scanned barcode, and
     * the not-found toast repeats that barcode.
     */
    private fun scanNomenclatureInCell(barcode: String) {
        setLoading(true)
        val s = apiClient.createService()
        s.getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        val matches = balances.filter { b ->
                            b.nomenclatureGuid == nom.nomenclatureGuid &&
                            (nom.characteristicGuid.isEmpty() || b.characteristicGuid == nom.characteristicGuid)
                        }
                        if (matches.isEmpty()) {
                            showToast(getString(R.string.cell_transfer_item_not_in_cell, nom.nomenclatureName))
                        } else if (matches.size == 1) {
                            selectBalance(matches[0])
                        } else {
                            showToast(getString(R.string.resorting_scan_series_error, nom.nomenclatureName))
                        }
                    } else {
                        showToast(getString(R.string.scan_not_found, barcode))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Item-first source lookup from a parsed code. A series-tracked item without an embedded
     * series opens the series dialog. With a series GUID, that series is fetched. An item without
     * series tracking goes straight to quantity entry and ignores any series part.
     */
    private fun scanNomenclatureForFromByGuid(nomGuid: String, sGuid: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), nomGuid)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        // Check if item has series
                        if (nom.series && sGuid.isEmpty()) {
                            // scanMode must be set before showSeriesDialog, which uses it to
                            // decide which side receives the nomenclature.
                            scanMode = "from"
                            showSeriesDialog(nom)
                        } else if (nom.series && sGuid.isNotEmpty()) {
                            resolveSeriesForFromByGuid(sGuid, nom)
                        } else {
                            showQuantityDialog(nom, null)
                        }
                    } else {
                        showToast(getString(R.string.scan_not_found, nomGuid))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Fetches the series restricted to the given nomenclature; only a response with a non-empty
     * series GUID opens the quantity dialog.
     */
    private fun resolveSeriesForFromByGuid(sGuid: String, nom: NomenclatureDto) {
        setLoading(true)
        val s2 = apiClient.createService()
        s2.getSeries(prefs.getDecryptedPref("user_token"), sGuid, nom.nomenclatureGuid)
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    val s = response.body()
                    if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
                        showQuantityDialog(nom, s)
                    } else {
                        showToast(getString(R.string.resorting_series_not_found, sGuid))
                    }
                }
                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Raw-barcode form of the item-first source lookup. Without a series part in the code, every
     * series-tracked item goes through the dialog.
     */
    private fun scanNomenclatureForFrom(barcode: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        if (nom.series) {
                            scanMode = "from"
                            showSeriesDialog(nom)
                        } else {
                            showQuantityDialog(nom, null)
                        }
                    } else {
                        showToast(getString(R.string.scan_not_found, barcode))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * The series is fetched with an empty nomenclature GUID, and the destination nomenclature is
     * rebuilt from the item fields the series response carries.
     */
    private fun resolveToItemBySeries(seriesGuidFromBarcode: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getSeries(prefs.getDecryptedPref("user_token"), seriesGuidFromBarcode, "")
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    val s = response.body()
                    if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
                        val nom = NomenclatureDto(
                            nomenclatureGuid = s.nomenclatureGuid,
                            nomenclatureName = s.nomenclatureName,
                            characteristicGuid = s.characteristicGuid,
                            characteristic = s.characteristic
                        )
                        setToItem(nom, s)
                    } else {
                        showToast(getString(R.string.resorting_series_not_found, seriesGuidFromBarcode))
                    }
                }
                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Destination lookup from a parsed item code. A series-tracked item defers to the dialog with
     * scanMode "to"; any other item becomes the destination at once.
     */
    private fun scanToItemByGuid(nomGuid: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), nomGuid)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        if (nom.series) {
                            scanMode = "to"
                            showSeriesDialog(nom)
                            return  // series dialog handles setting toNomenclature
                        }
                        setToItem(nom, null)
                    } else {
                        showToast(getString(R.string.scan_not_found, nomGuid))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Raw-barcode form of the destination lookup, with the same series-dialog branch.
     */
    private fun onBarcodeScanToItem(barcode: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val nom = response.body()
                    if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
                        if (nom.series) {
                            scanMode = "to"
                            showSeriesDialog(nom)
                        } else {
                            setToItem(nom, null)
                        }
                    } else {
                        showToast(getString(R.string.scan_not_found, barcode))
                    }
                }
                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Picks the source by series in cell-first mode. The loaded balances are searched first,
     * ignoring case and skipping empty rows. A server lookup runs only to choose the message and
     * never selects anything.
     */
    private fun onSeriesQrScanned(seriesGuid: String) {
        // Find series in current cell balances
        val match = balances.find { it.seriesGuid.equals(seriesGuid, ignoreCase = true) && it.quantity > 0 }
        if (match != null) {
            // The matched row's balance becomes the cap before the quantity dialog opens, as
            // selectBalance does.
            fromQuantity = match.quantity
            showQuantityDialog(
                NomenclatureDto(nomenclatureGuid = match.nomenclatureGuid, nomenclatureName = match.nomenclatureName, characteristicGuid = match.characteristicGuid, characteristic = match.characteristic),
                SeriesDto(
                    seriesGuid = match.seriesGuid, seriesNumber = match.seriesNumber,
                    seriesExpiration = match.seriesExpiration,
                    nomenclatureGuid = match.nomenclatureGuid,
                    nomenclatureName = match.nomenclatureName,
                    characteristicGuid = match.characteristicGuid,
                    characteristic = match.characteristic
                )
            )
        } else {
            // Series not in this cell - try server lookup
            setLoading(true)
            // A series found on the server but not in balances means it exists elsewhere; a failed
            // lookup means it does not exist.
            val service = apiClient.createService()
            service.getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, "")
                .enqueue(object : Callback<SeriesDto> {
                    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                        setLoading(false)
                        val s = response.body()
                        if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
                            // Series found but not in current cell
                            showToast(getString(R.string.cell_transfer_series_not_in_cell))
                        } else {
                            showToast(getString(R.string.cell_transfer_series_not_found, seriesGuid))
                        }
                    }
                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        setLoading(false)
                        showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                    }
                })
        }
    }

    /**
     * Final step for the destination. When the destination series equals the source series
     * (non-empty GUID, ignoring case), the move is refused and the series dialog is reopened for
     * another destination. Otherwise both destination fields are set and the screen moves to
     * CONFIRM.
     */
    private fun setToItem(nom: NomenclatureDto, series: SeriesDto?) {
        // Prevent scanning the same lot
        val fromSeriesLocal = fromSeries
        // An empty series GUID never counts as the same lot, so an auto-created series with an
        // empty GUID always passes this check.
        if (series != null && fromSeriesLocal != null &&
            series.seriesGuid.equals(fromSeriesLocal.seriesGuid, ignoreCase = true) &&
            series.seriesGuid.isNotEmpty()) {
            showToast(getString(R.string.resorting_series_same))
            // Keep scanning to item
            scanMode = "to"
            // Re-show series dialog for "to" item
            showSeriesDialog(if (!nom.seriesExpirationRequired) {
                // Require an expiration when the source series has one
                val expDate = fromSeries?.seriesExpiration
                if (expDate != null && expDate.isNotEmpty()) {
                    // If the source series has an expiration, the reopened dialog demands one too.
                    // The copy hides the code field and opens the date picker, while the stored
                    // nomenclature is left unchanged.
                    nom.copy(seriesExpirationRequired = true)
                } else {
                    nom
                }
            } else {
                nom
            })
            return
        }
        // Both fields are written before state changes, so updateView's summary shows the new
        // destination.
        toNomenclature = nom
        toSeries = series
        state = State.CONFIRM
        updateView()
    }

    /**
     * Looks up a series code or GUID entered in the series dialog for whichever side scanMode
     * names. It does nothing if that side has no nomenclature yet, and it rejects a series that
     * belongs to another item.
     */
    fun resolveSeriesInDialog(seriesGuid: String) {
        val nom = if (scanMode == "from") fromNomenclature else toNomenclature
        if (nom == null) return

        setLoading(true)
        val service = apiClient.createService()
        service.getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, nom.nomenclatureGuid)
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    val s = response.body()
                    if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
                        // The check is made again on the client, ignoring case, even though the
                        // request is already limited to this nomenclature.
                        if (!s.nomenclatureGuid.equals(nom.nomenclatureGuid, ignoreCase = true)) {
                            showToast(getString(R.string.resorting_series_other_item))
                            return
                        }
                        // Close dialog and proceed
                        seriesDialog?.dismiss()
                        // After the dialog closes, the source goes on to quantity entry and the
                        // destination goes on to the same-lot check.
                        if (scanMode == "from") {
                            showQuantityDialog(nom, s)
                        } else {
                            setToItem(nom, s)
                        }
                    } else {
                        showToast(getString(R.string.resorting_series_not_found, seriesGuid))
                    }
                }
                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@ResortingActivity, t))
                }
            })
    }

    /**
     * Looks up a series by its expiration text for the given nomenclature; the response is handled
     * by the callback Callbacks builds from this activity, the item and the entered expiration.
     */
    private fun resolveOrCreateSeriesByExpiration(nomenclature: NomenclatureDto, expiration: String) {
        setLoading(true)
        val service = apiClient.createService()
        service.getSeries(prefs.getDecryptedPref("user_token"), expiration, nomenclature.nomenclatureGuid)
            .enqueue(Callbacks.resolveOrCreateSeriesByExpirationCallback(this, nomenclature, expiration))
    }

    /**
     * Builds a series on the client that has no GUID and a number made from the prefix auto_ and
     * the current epoch milliseconds. Nothing is sent here; the dialog is closed and the series is
     * applied to the current side.
     */
    fun createAutoSeries(nomenclature: NomenclatureDto, expirationInput: String) {
        val series = SeriesDto(
            seriesGuid = "",
            seriesNumber = "auto_${System.currentTimeMillis()}",
            seriesExpiration = expirationInput,
            nomenclatureGuid = nomenclature.nomenclatureGuid,
            nomenclatureName = nomenclature.nomenclatureName,
            characteristicGuid = nomenclature.characteristicGuid,
            characteristic = nomenclature.characteristic
        )
        seriesDialog?.dismiss()
        applySeries(series)
    }

    /**
     * Routes a resolved or created series by scanMode. The source path needs fromNomenclature,
     * which showSeriesDialog sets. The destination path falls back to a nomenclature built from
     * the series when none is stored.
     */
    fun applySeries(series: SeriesDto) {
        if (scanMode == "from") {
            showQuantityDialog(fromNomenclature!!, series)
        } else {
            val targetNom = toNomenclature ?: NomenclatureDto(
                nomenclatureGuid = series.nomenclatureGuid,
                nomenclatureName = series.nomenclatureName,
                characteristicGuid = series.characteristicGuid,
                characteristic = series.characteristic
            )
            setToItem(targetNom, series)
        }
    }

    // ---------- series dialog with date picker ----------

    private fun showSeriesDialog(nomenclature: NomenclatureDto) {
        // This flag decides the whole dialog layout: with it, only an expiration is collected,
        // through the picker; without it, a code is typed or scanned and the expiration is
        // optional.
        val expirationRequired = nomenclature.seriesExpirationRequired
        // Records the item on the side named by scanMode before the dialog opens, so
        // resolveSeriesInDialog and applySeries can find it later.
        if (scanMode == "from") fromNomenclature = nomenclature else toNomenclature = nomenclature

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_series, null)
        val seriesEdit = view.findViewById<EditText>(R.id.dialog_series_code)
        val expirationEdit = view.findViewById<EditText>(R.id.expiration_edit)

        // The code field is hidden when only an expiration is wanted; scans can still write into
        // it through seriesInput.
        seriesEdit.visibility = if (expirationRequired) View.GONE else View.VISIBLE
        expirationEdit.setOnClickListener(ExpirationClickListener(this, expirationEdit, 0))
        expirationEdit.onFocusChangeListener = ExpirationFocusListener(1, expirationEdit, this)

        // On-screen keyboards do not open when these fields get focus, so scanner input can arrive
        // without one.
        seriesEdit.showSoftInputOnFocus = false
        expirationEdit.showSoftInputOnFocus = false

        // From here processBarcode sends every scan to this dialog.
        dialogOpen = true
        MaterialAlertDialogBuilder(this).apply {
            setTitle(nomenclature.nomenclatureName)
            setView(DialogUtils.wrapInScrollView(view))
            // Null listeners here, with the real handlers attached after show, keep the OK and
            // neutral buttons from closing the dialog automatically. This is how invalid input can
            // leave it open.
            setPositiveButton(android.R.string.ok, null)
            setNegativeButton(android.R.string.cancel, null)
            setOnDismissListener(DismissResetListener(this@ResortingActivity, 5))
            if (!expirationRequired) {
                // The neutral date button exists only when a code can be typed; in expiration-only
                // mode the picker opens by itself.
                setNeutralButton(getString(R.string.resorting_choose_date), null)
            }
            create().apply {
                window?.setSoftInputMode(
                    if (expirationRequired) WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    else WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )

                // Enter and numpad Enter act only on key-up; key-down is consumed so one press
                // acts once. Enter in the code field moves to the expiration, or submits in
                // expiration-only mode; Enter in the expiration field submits.
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            if (seriesEdit.isFocused) {
                                if (!expirationRequired) {
                                    expirationEdit.requestFocus()
                                    true
                                } else {
                                    getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                                    true
                                }
                            } else if (expirationEdit.isFocused) {
                                getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                                true
                            } else {
                                false
                            }
                        } else {
                            true
                        }
                    } else {
                        false
                    }
                }

                // The dialog must be shown before getButton returns its buttons, so every button
                // override comes after this call.
                show()

                if (!expirationRequired) {
                    // Focuses the expiration field first so the Enter handling above applies once
                    // a date is filled in.
                    getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                        expirationEdit.requestFocus()
                        showExpirationDatePicker(expirationEdit)
                    }
                }

                if (expirationRequired) {
                    // Automatically show the date picker once the dialog is ready.
                    showExpirationDatePicker(expirationEdit)
                }

                // Replaces the default OK behaviour; the dialog closes only through the explicit
                // dismiss calls that success paths make.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val userInput = seriesEdit.text.toString()
                    val expirationInput = expirationEdit.text.toString().trim()

                    // Expiration-only mode needs a non-empty expiration in two-digit, two-digit,
                    // four-digit form. The pattern checks only the layout of the digits, so
                    // "99.99.9999" passes. A valid value is sent for lookup or creation by
                    // expiration.
                    when {
                        expirationRequired -> {
                            // Find or auto-create series with expiration date
                            if (expirationInput.isEmpty()) {
                                showToast(getString(R.string.series_invalid_date))
                                return@setOnClickListener
                            }
                            if (!expirationInput.matches(Regex("""\d{2}\.\d{2}\.\d{4}"""))) {
                                showToast(getString(R.string.series_invalid_date))
                                return@setOnClickListener
                            }
                            resolveOrCreateSeriesByExpiration(nomenclature, expirationInput)
                        }
                        // With a code entered, the expiration is only checked for format;
                        // resolveSeriesInDialog receives just the code.
                        userInput.isNotEmpty() -> {
                            if (!expirationInput.isEmpty() && !expirationInput.matches(Regex("""\d{2}\.\d{2}\.\d{4}"""))) {
                                showToast(getString(R.string.series_invalid_date))
                                return@setOnClickListener
                            }
                            resolveSeriesInDialog(userInput)
                        }
                        else -> {
                            // Pressing OK with nothing entered closes the dialog without choosing
                            // a series and leaves state as it was.
                            seriesDialog?.dismiss()
                        }
                    }
                }
                // Stored so later lookups and createAutoSeries can close this dialog.
                seriesDialog = this
            seriesInput = seriesEdit
            }
        }
    }

    /**
     * Hides the keyboard and builds a DatePickerDialog seeded with the field's current text; the
     * chosen date string is written back into the same field.
     */
    fun showExpirationDatePicker(expirationEdit: EditText) {
        // Hide keyboard before showing picker
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(expirationEdit.windowToken, 0)

        val currentDate = expirationEdit.text.toString().trim()
        DatePickerDialog(
            this,
            currentDate,
            { date: String ->
                expirationEdit.setText(date)
            },
        null, // onCancel
        null  // stringsProvider: defaults
        )
    }

    // ---------- helpers ----------

    private fun describeItem(nom: NomenclatureDto, series: SeriesDto?): String {
        // Builds the label used in the summary, preferring the expiration over the series number.
        // For example, a name "Bolt", characteristic "M6" and series number "S1" with no
        // expiration give "Bolt [M6] (S1)".
        val sb = StringBuilder(nom.nomenclatureName)
        if (nom.characteristic.isNotEmpty()) {
            sb.append(" [").append(nom.characteristic).append("]")
        }
        if (series != null) {
            val info = series.seriesExpiration.ifEmpty { series.seriesNumber }
            if (info.isNotEmpty()) {
                sb.append(" (").append(info).append(")")
            }
        }
        return sb.toString()
    }

    /**
     * Whole values print without decimals and others with a comma. For example, 3.0 gives "3" and
     * 2.5 gives "2,5". The whole-number test compares the value with its Long truncation.
     */
    fun formatQuantity(qty: Double): String {
        return if (qty == qty.toLong().toDouble()) {
            qty.toLong().toString()
        } else {
            qty.toString().replace(".", ",")
        }
    }

    /**
     * A single flag, not a counter. A chained lookup clears it in the first callback and sets it
     * again in the next call, as resolveCell does before loadBalances.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        if (loading) {
            binding.stateView.showProgress(getString(R.string.loading_lookup))
        } else {
            binding.stateView.hide()
        }
    }

    /**
     * Every message is a long toast, so quick repeated errors can queue up one behind another.
     */
    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // ---------- submit ----------

    // ---------- balances adapter ----------
    inner class BalancesAdapter(
        items: List<CellBalanceDto>
    ) : ArrayAdapter<CellBalanceDto>(this@ResortingActivity, R.layout.item_scan, items) {

        /**
         * Reuses convertView when one is offered. The label shows the series number and expiration
         * joined by a middle dot when both exist, or whichever one is present. For example, number
         * "S1" and expiration "E" give "S1 · E".
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_scan, parent, false)
            // The position always comes from this adapter, so getItem returns a row from the
            // current balances list.
            val item = getItem(position)!!
            val name = view.findViewById<TextView>(R.id.item_name)
            val qty = view.findViewById<TextView>(R.id.item_quantity)
            val unit = view.findViewById<TextView>(R.id.item_unit)

            val displayName = StringBuilder(item.nomenclatureName)
            if (item.characteristic.isNotEmpty()) {
                displayName.append(" [").append(item.characteristic).append("]")
            }
            if (item.seriesGuid.isNotEmpty()) {
                val number = item.seriesNumber
                val expiration = item.seriesExpiration
                val info = if (number.isNotEmpty() && expiration.isNotEmpty()) {
                    "$number \u00b7 $expiration"
                } else {
                    number.ifEmpty { expiration }
                }
                if (info.isNotEmpty()) {
                    displayName.append(" (").append(info).append(")")
                }
            }
            name.text = displayName.toString()
            qty.text = formatQuantity(item.quantity)
            // The unit view is always hidden in this list.
            unit.visibility = View.GONE

            return view
        }
    }
}
