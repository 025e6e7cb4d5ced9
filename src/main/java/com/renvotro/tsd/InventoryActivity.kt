/*
 * Drives a warehouse inventory count on a scanner: the user picks a warehouse, an existing
 * inventory document or locally saved lines are loaded, and each scan is turned into counted lines
 * that are then sent to the server. processBarcode routes each scan by the current mode. A
 * series-tracked product goes through a series dialog. An addressed warehouse adds a cell dialog.
 * In every case addLine does the final merge, saves locally and posts the full line list on a
 * background thread. The mutable flags and pending values are shared between the dialogs,
 * processBarcode and the network callbacks, and a warehouse must be selected before documents load
 * or counts are sent.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.BadgeCounter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.net.InventoryDocumentDetailsDto
import com.renvotro.tsd.net.InventoryDocumentsResponse
import com.renvotro.tsd.net.InventoryRequest
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationResponse
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.WarehouseDto
import com.renvotro.tsd.scan.BaseScanActivity
import com.renvotro.tsd.scan.ScannedLine
import org.json.JSONArray
import org.json.JSONObject
import picker.FeedbackBinding
import app.printer2.TsplBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

/**
 * Scanning screen for inventory counts; the base class supplies the scanned list, persistence,
 * loading states and the default barcode handling.
 */
class InventoryActivity : BaseScanActivity() {

    /**
     * Assigned in setupViews and used there to load the warehouse list, so reading it before
     * setupViews throws UninitializedPropertyAccessException.
     */
    lateinit var picker: FeedbackBinding
    /**
     * Currently selected warehouse; null until auto-matched or picked, and while null, sending,
     * progress posts and document loading all stop early. Its addressed flag decides whether a
     * scanned item needs a cell.
     */
    private var warehouse: WarehouseDto? = null

    /**
     * Kept so processBarcode can close the cell dialog once a scanned cell passes its checks.
     */
    var cellDialog: AlertDialog? = null
    /**
     * While true, processBarcode treats every scan as a cell barcode instead of a product; within
     * this class it is set only by showCellTransferDialog.
     */
    var cellTransferMode = false

    /**
     * Product, characteristic and series data for one scan, held while the cell is still being
     * chosen; series fields are empty strings for products without series.
     */
    data class PendingLine(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val nomenclatureName: String,
        val characteristic: String,
        val seriesGuid: String,
        val seriesNumber: String,
        val seriesExpiration: String
    )

    /**
     * Consumed by addLine, which sets it back to null and does nothing if it is already null.
     */
    var pendingLine: PendingLine? = null
    /**
     * Guid of the server document being edited; null means a new one, which makes onLinesLoaded
     * POST instead of PUT and makes progress bodies carry "new".
     */
    private var documentGuid: String? = null
    /**
     * Taken from the "document_guid" intent extra; when present, loadDocument opens exactly this
     * document and warehouse selection is hidden.
     */
    private var initialDocumentGuid: String? = null

    /**
     * The series-tracked product the open series dialog belongs to; resolveSeriesInDialog filters
     * and checks the server series against its guid.
     */
    var pendingNomenclature: NomenclatureDto? = null

    /**
     * Closed by resolveSeriesInDialog only after a series of the right product is found, so bad
     * input leaves it open.
     */
    var seriesDialog: AlertDialog? = null

    /**
     * Text field of the series dialog; scans that are not series codes are written into it for
     * manual confirmation.
     */
    var seriesInput: EditText? = null
    /**
     * While true, processBarcode sends every scan to the series dialog before any other routing.
     */
    var awaitingSeries = false
    /**
     * Last warehouse list returned by picker.loadWarehouses.
     */
    var warehouses: List<WarehouseDto> = emptyList()

    /**
     * Saved lines are kept per warehouse: the selected warehouse wins, otherwise the guid stored
     * in scanPrefs is used, so guid "abc" gives "inventory_abc". An empty guid yields null instead
     * of a key.
     */
    override fun getPrefsKey(): String? {
        val key = warehouse?.warehouseGuid ?: scanPrefs.warehouseGuid
        if (key.isEmpty()) return null
        return "inventory_$key"
    }

    /**
     * Supplies the adapter that renders counted quantities with their difference from accounting.
     */
    override fun createAdapter(): ArrayAdapter<ScannedLine> =
        InventoryLineAdapter()

    /**
     * Sets labels, then loads warehouses asynchronously with the loading state on until the
     * callback runs.
     */
    override fun setupViews() {
        binding.titleView.text = getString(R.string.title_inventory)
        updateHeaderViews()
        binding.actionButton.text = getString(R.string.btn_send_inventory)

        initialDocumentGuid = intent.getStringExtra("document_guid")
        // Warehouse choice is offered only when no document was passed in, since that document
        // fixes the context.
        binding.warehouseButton.visibility = if (initialDocumentGuid == null) View.VISIBLE else View.GONE

        picker = FeedbackBinding(this, scanPrefs, apiClient)
        // Production mode selects both the button label and the picker behaviour handed to
        // PickerClickListener.
        val productionMode = scanPrefs.isProduction()
        binding.warehouseButton.text =
            getString(if (productionMode) R.string.available_warehouses else R.string.available_warehouses_dev)
        binding.warehouseButton.setOnClickListener(PickerClickListener(this, productionMode))

        setLoading(true)
        picker.loadWarehouses(object : WarehouseCallback {
            override fun onWarehousesLoaded(list: List<WarehouseDto>) {
                setLoading(false)
                warehouses = list
                // Auto-selection runs only if no warehouse was chosen meanwhile; it matches the
                // guid saved in scanPrefs, and with no match the user must pick one.
                if (warehouse == null) {
                    list.find { it.warehouseGuid == scanPrefs.warehouseGuid }?.let { wh ->
                        warehouse = wh
                        binding.warehouseButton.text = wh.warehouseName
                        // Called only after warehouse is set, because loadDocument returns
                        // immediately when it is null.
                        loadDocument()
                    }
                }
                // The scan hint is announced whether or not a warehouse was auto-matched.
                announce(getString(R.string.scan_hint))
            }

            override fun onWarehousesError(message: String) {
                setLoading(false)
                announce(message)
            }
        })
    }

    /**
     * Two outcomes, both returning true. A product with series opens an input dialog and waits.
     * Any other product becomes a pending line with empty series and goes on to cell selection or
     * straight into addLine.
     */
    override fun handleNomenclature(n: NomenclatureDto): Boolean {
        if (n.series) {
            val etSeries = EditText(this)
            etSeries.inputType = InputType.TYPE_CLASS_TEXT
            etSeries.requestFocus()

            // Flags are set before the dialog shows so that scans arriving while it is open are
            // routed to the series lookup.
            awaitingSeries = true
            pendingNomenclature = n
            seriesDialog = MaterialAlertDialogBuilder(this)
                .setTitle(n.nomenclatureName)
                .setMessage(getString(R.string.msg_enter_series))
                .setView(etSeries)
                .setPositiveButton(android.R.string.ok, null)   // overridden below
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(InventoryDismissListener(this, 0))
                .create()
                .apply {
                    // Keeps the soft keyboard up so the series number can be typed as well as
                    // scanned.
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                    // Key events from the dialog are passed to ScanKeyListener so hardware scans
                    // still reach this activity.
                    setOnKeyListener(ScanKeyListener(this@InventoryActivity, 0))
                    show()
                    // The OK handler is attached after show() because getButton returns null
                    // before that. Attaching it directly also keeps the dialog open on empty input
                    // or a failed lookup instead of auto-dismissing it.
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        val value = etSeries.text.toString().trim()
                        if (value.isNotEmpty()) {
                            resolveSeriesInDialog(value)
                        } else {
                            Toast.makeText(this@InventoryActivity, getString(R.string.msg_series_empty), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            seriesInput = etSeries
            return true
        }

        // Without series, all series fields are empty, so repeated scans of the same product and
        // characteristic in the same cell merge into one line in addLine.
        pendingLine = PendingLine(
            n.nomenclatureGuid, n.characteristicGuid,
            n.nomenclatureName, n.characteristic,
            "", "", ""
        )
        // An addressed warehouse needs a cell scanned before the line exists; otherwise the line
        // is added with an empty cell.
        if (warehouse?.addressed == true) showCellTransferDialog() else addLine("", "")
        return true
    }

    /**
     * Sends all counted lines for the selected warehouse: a PUT to documentGuid when editing,
     * otherwise a POST creating a new inventory. On success it clears the list, the local copy and
     * the document, then closes the screen; on error the lines stay for a retry.
     */
    override fun onLinesLoaded(lines: ArrayList<ScannedLine>) {
        val wh = warehouse
        if (wh == null) {
            Toast.makeText(
                this,
                getString(if (scanPrefs.isProduction()) R.string.msg_select_warehouse else R.string.msg_select_warehouse_dev),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Copied to a local value so the branch and the request use the same guid even if the
        // field changes during the call.
        val docGuid = documentGuid
        setButtonLoading(true)
        if (docGuid != null) {
            apiClient.createService().putInventoryDocument(
                scanPrefs.getDecryptedPref("user_token"),
                docGuid,
                InventoryRequest(wh.warehouseGuid, lines.map { it.toOperationItem() })
            ).enqueue(object : Callback<OperationResponse> {
                override fun onResponse(
                    call: Call<OperationResponse>,
                    response: Response<OperationResponse>
                ) {
                    setButtonLoading(false)
                    if (response.isSuccessful && response.body() != null) {
                        Toast.makeText(
                            this@InventoryActivity,
                            getString(R.string.msg_inventory_sent, response.body()!!.inventoryNumber),
                            Toast.LENGTH_LONG
                        ).show()
                        // Local list, adapter and saved copy are all cleared so reopening the
                        // screen does not restore lines that were already sent.
                        scannedLines.clear()
                        refreshAdapter()
                        clearSaved()
                        // Cleared before requestNewDocument so its body carries "new" instead of
                        // the guid just sent.
                        documentGuid = null
                        requestNewDocument()
                        BadgeCounter.invalidateTab(this@InventoryActivity, 3)
                        finish()
                    } else {
                        // The raw error body is turned into a user message by DialogUtils; the
                        // lines are kept.
                        showErrorState(
                            DialogUtils.serverErrorMessage(this@InventoryActivity, response.errorBody()?.string())
                        )
                    }
                }

                override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
                    setButtonLoading(false)
                    showErrorState(DialogUtils.errorMessage(this@InventoryActivity, t))
                }
            })
        } else {
            apiClient.createService().postInventory(
                scanPrefs.getDecryptedPref("user_token"),
                InventoryRequest(wh.warehouseGuid, lines.map { it.toOperationItem() })
            ).enqueue(object : Callback<OperationResponse> {
                override fun onResponse(
                    call: Call<OperationResponse>,
                    response: Response<OperationResponse>
                ) {
                    setButtonLoading(false)
                    if (response.isSuccessful && response.body() != null) {
                        Toast.makeText(
                            this@InventoryActivity,
                            getString(R.string.msg_inventory_sent, response.body()!!.inventoryNumber),
                            Toast.LENGTH_LONG
                        ).show()
                        scannedLines.clear()
                        refreshAdapter()
                        clearSaved()
                        requestNewDocument()
                        BadgeCounter.invalidateTab(this@InventoryActivity, 3)
                        finish()
                    } else {
                        showErrorState(
                            DialogUtils.serverErrorMessage(this@InventoryActivity, response.errorBody()?.string())
                        )
                    }
                }

                override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
                    setButtonLoading(false)
                    showErrorState(DialogUtils.errorMessage(this@InventoryActivity, t))
                }
            })
        }
    }

    /**
     * Merges the pending line into the list. A match requires the same nomenclature and
     * characteristic (exact) and the same series and cell (case-insensitive), and adds 1 to it;
     * otherwise a new line with quantity 1.0 is added. For example, two scans of an item in cell X
     * give one line of 2.0, and a third in cell Y adds a second line.
     */
    private fun addLine(cellGuid: String, cellName: String) {
        val p = pendingLine ?: return
        val existing = scannedLines.find {
            it.nomenclatureGuid == p.nomenclatureGuid &&
                    it.characteristicGuid == p.characteristicGuid &&
                    it.seriesGuid.equals(p.seriesGuid, ignoreCase = true) &&
                    it.cellGuid.equals(cellGuid, ignoreCase = true)
        }
        if (existing != null) {
            existing.quantity += 1
        } else {
            scannedLines.add(
                ScannedLine(
                    p.nomenclatureGuid, p.characteristicGuid,
                    p.nomenclatureName, p.characteristic, 1.0,
                    p.seriesGuid, p.seriesNumber, p.seriesExpiration,
                    cellGuid, cellName
                )
            )
        }
        // Cleared at once so the same pending scan cannot be counted twice.
        pendingLine = null
        refreshAdapter()
        announce(p.nomenclatureName)
        // A new line was appended, so it is the last element when no match existed.
        scrollToLine(existing ?: scannedLines.last())
        // Saved locally before the progress post, so the count survives even if that post fails.
        saveLines()
        // A snapshot of every line, not just the changed one, is posted with the document guid or
        // "new", and only when a warehouse is selected.
        warehouse?.let { wh ->
            val body = JSONObject()
            body.put("warehouse", wh.warehouseGuid)
            body.put("document_guid", documentGuid ?: "new")
            val arr = JSONArray()
            scannedLines.forEach { l ->
                arr.put(
                    JSONObject().apply {
                        put("nomenclature_guid", l.nomenclatureGuid)
                        put("characteristic_guid", l.characteristicGuid)
                        put("nomenclature_name", l.name)
                        put("characteristic", l.characteristic)
                        put("quantity", l.quantity)
                        put("series_guid", l.seriesGuid)
                        put("series_number", l.seriesNumber)
                        put("series_expiration", l.seriesExpiration)
                        put("cell_guid", l.cellGuid)
                        put("cell_name", l.cellName)
                    }
                )
            }
            body.put("lines", arr)
            // ProgressPostRunnable runs on a newly started thread, off the main thread.
            Thread(ProgressPostRunnable(this, body, 0)).start()
        }
    }

    /**
     * Posts only the warehouse and document marker with mode 1; it does nothing without a selected
     * warehouse.
     */
    private fun requestNewDocument() {
        val wh = warehouse ?: return
        val body = JSONObject()
        body.put("warehouse", wh.warehouseGuid)
        body.put("document_guid", documentGuid ?: "new")
        Thread(ProgressPostRunnable(this, body, 1)).start()
    }

    /**
     * Empties the list and document, then loads either the intent's document or the first document
     * listed for the warehouse, fetching its details in a second call. Items use factQty as the
     * counted quantity and keep accountingQty for the difference shown. Any failure or empty
     * result falls back to loadSavedLines.
     */
    private fun loadDocument() {
        val wh = warehouse ?: return
        // Clearing first keeps lines from a previously selected warehouse out of the new one.
        scannedLines.clear()
        documentGuid = null
        val initGuid = initialDocumentGuid
        if (initGuid != null) {
            apiClient.createService().getInventoryDocument(scanPrefs.getDecryptedPref("user_token"), initGuid)
                .enqueue(object : Callback<InventoryDocumentDetailsDto> {
                    override fun onResponse(
                        call: Call<InventoryDocumentDetailsDto>,
                        response: Response<InventoryDocumentDetailsDto>
                    ) {
                        setLoading(false)
                        val doc = response.body()
                        if (response.isSuccessful && doc != null) {
                            // The guid is stored only after a successful load, so later sends PUT
                            // to this document.
                            documentGuid = initGuid
                            doc.items.forEach { item ->
                                scannedLines.add(ScannedLine(
                                    item.nomenclatureGuid, item.characteristicGuid,
                                    item.nomenclatureName, item.characteristic,
                                    item.factQty, item.seriesGuid, item.seriesNumber,
                                    item.seriesExpiration, item.cellGuid, item.cellName,
                                    item.accountingQty
                                ))
                            }
                            refreshAdapter()
                            showInfoState(getString(R.string.inventory_loaded_doc, doc.number))
                        } else {
                            loadSavedLines()
                        }
                    }
                    override fun onFailure(call: Call<InventoryDocumentDetailsDto>, t: Throwable) {
                        setLoading(false)
                        loadSavedLines()
                        Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                    }
                })
        } else {
            setLoading(true)
            apiClient.createService().getInventoryDocuments(scanPrefs.getDecryptedPref("user_token"), wh.warehouseGuid)
                .enqueue(object : Callback<InventoryDocumentsResponse> {
                    override fun onResponse(
                        call: Call<InventoryDocumentsResponse>,
                        response: Response<InventoryDocumentsResponse>
                    ) {
                        val body = response.body()
                        // Only the first listed document is used; an empty list falls through to
                        // the saved lines.
                        val doc = body?.documents?.firstOrNull()
                        if (response.isSuccessful && body != null && doc != null) {
                            val docGuid = doc.guid
                            apiClient.createService().getInventoryDocument(scanPrefs.getDecryptedPref("user_token"), docGuid)
                                .enqueue(object : Callback<InventoryDocumentDetailsDto> {
                                    override fun onResponse(
                                        call: Call<InventoryDocumentDetailsDto>,
                                        response: Response<InventoryDocumentDetailsDto>
                                    ) {
                                        setLoading(false)
                                        val doc = response.body()
                                        if (response.isSuccessful && doc != null) {
                                            documentGuid = docGuid
                                            doc.items.forEach { item ->
                                                scannedLines.add(ScannedLine(
                                                    item.nomenclatureGuid, item.characteristicGuid,
                                                    item.nomenclatureName, item.characteristic,
                                                    item.factQty, item.seriesGuid, item.seriesNumber,
                                                    item.seriesExpiration, item.cellGuid, item.cellName,
                                                    item.accountingQty
                                                ))
                                            }
                                            refreshAdapter()
                                            showInfoState(getString(R.string.inventory_loaded_doc, doc.number))
                                        } else {
                                            loadSavedLines()
                                        }
                                    }
                                    override fun onFailure(call: Call<InventoryDocumentDetailsDto>, t: Throwable) {
                                        setLoading(false)
                                        loadSavedLines()
                                        Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                                    }
                                })
                            // Returns so the fallback below is skipped; the nested callback ends
                            // the loading state.
                            return
                        }
                        setLoading(false)
                        loadSavedLines()
                    }
                    override fun onFailure(call: Call<InventoryDocumentsResponse>, t: Throwable) {
                        setLoading(false)
                        loadSavedLines()
                        Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                    }
                })
        }
    }

    /**
     * Looks up the series by barcode, limited to the pending product's guid. The result must have
     * a non-empty series guid and belong to that product, compared case-insensitively. Only then
     * is the dialog closed and the series applied; otherwise a toast appears and the dialog stays
     * open.
     */
    internal fun resolveSeriesInDialog(barcode: String) {
        // With no pending product there is nothing to match, so no request is made.
        val nomenclature = pendingNomenclature ?: return
        setLoading(true)
        apiClient.createService().getSeries(scanPrefs.getDecryptedPref("user_token"), barcode, nomenclature.nomenclatureGuid)
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(
                    call: Call<SeriesDto>,
                    response: Response<SeriesDto>
                ) {
                    setLoading(false)
                    val item = response.body()
                    if (response.isSuccessful && item != null && item.seriesGuid.isNotEmpty()) {
                        if (!item.nomenclatureGuid.equals(nomenclature.nomenclatureGuid, ignoreCase = true)) {
                            Toast.makeText(
                                this@InventoryActivity,
                                getString(R.string.cell_inventory_series_other_item),
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                        // The series dialog is closed before applySeries, which may open the cell
                        // dialog.
                        seriesDialog?.dismiss()
                        applySeries(item)
                    } else {
                        Toast.makeText(
                            this@InventoryActivity,
                            getString(R.string.cell_inventory_series_not_found, barcode),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Builds the pending line from the server's series record, including its product fields, then
     * follows the same cell-or-add routing as products without series.
     */
    private fun applySeries(item: SeriesDto) {
        pendingLine = PendingLine(
            item.nomenclatureGuid, item.characteristicGuid,
            item.nomenclatureName, item.characteristic,
            item.seriesGuid, item.seriesNumber, item.seriesExpiration
        )
        if (warehouse?.addressed == true) showCellTransferDialog() else addLine("", "")
    }

    /**
     * The dialog has no OK button: it ends through cancel or through a valid "box:" scan handled
     * in processBarcode. Its key events go to ScanKeyListener so scans reach the activity.
     */
    private fun showCellTransferDialog() {
        cellTransferMode = true
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.btn_transfer_cell))
            .setMessage(getString(R.string.cell_transfer_need_box))
            .setNegativeButton(android.R.string.cancel, DialogActionClickListener(this, 0))
            .setOnDismissListener(InventoryDismissListener(this, 1))
            .create()
        dialog.setOnKeyListener(ScanKeyListener(this, 1))
        dialog.show()
        cellDialog = dialog
    }

    /**
     * Routing is ordered: an open series dialog first, then cell mode, then series codes, then
     * product barcodes with an empty series part, and anything else goes to the base class.
     * parsed.first is used as a nomenclature guid and parsed.second as a series code.
     */
    override fun processBarcode(barcode: String) {
        val parsed = TsplBuilder.parseNomenclatureBarcode(barcode)
        if (awaitingSeries) {
            // "series:ABC" yields "ABC"; otherwise a non-empty series part of a parsed product
            // barcode is used; otherwise null.
            val seriesBarcode = if (barcode.startsWith("series:")) barcode.removePrefix("series:")
            else if (parsed?.second?.isNotEmpty() == true) parsed.second
            else null
            if (seriesBarcode != null) {
                resolveSeriesInDialog(seriesBarcode)
            } else {
                // An unrecognised scan is put into the field, so the user can still confirm it
                // with OK.
                seriesInput?.setText(barcode)
            }
            return
        }
        if (cellTransferMode) {
            // Only "box:" codes count in cell mode; "box: A-01 " is reduced to "A-01" by removing
            // the prefix and trimming.
            if (barcode.startsWith("box:")) {
                val cellBarcode = barcode.removePrefix("box:").trim()
                setLoading(true)
                apiClient.createService().getCell(scanPrefs.getDecryptedPref("user_token"), cellBarcode)
                    .enqueue(object : Callback<CellDto> {
                        override fun onResponse(
                            call: Call<CellDto>,
                            response: Response<CellDto>
                        ) {
                            setLoading(false)
                            val cell = response.body()
                            if (response.isSuccessful && cell != null && cell.cellGuid.isNotEmpty()) {
                                val wh = warehouse
                                // A cell from another warehouse is rejected (case-insensitive guid
                                // compare); the check is skipped when no warehouse is selected.
                                if (wh != null && !cell.warehouseGuid.equals(wh.warehouseGuid, ignoreCase = true)) {
                                    Toast.makeText(
                                        this@InventoryActivity,
                                        getString(R.string.cell_transfer_wrong_warehouse, cell.warehouseName),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return
                                }
                                // Cells whose addressMode is "none" cannot hold addressed stock
                                // and are rejected.
                                if (cell.addressMode == "none") {
                                    Toast.makeText(
                                        this@InventoryActivity,
                                        getString(R.string.cell_transfer_not_addressed),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return
                                }
                                // The dialog closes before addLine so the cell is recorded with
                                // the pending line.
                                cellDialog?.dismiss()
                                addLine(cell.cellGuid, cell.cellName)
                            } else {
                                Toast.makeText(
                                    this@InventoryActivity,
                                    getString(R.string.cell_transfer_cell_not_found),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onFailure(call: Call<CellDto>, t: Throwable) {
                            setLoading(false)
                            Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                        }
                    })
            } else {
                Toast.makeText(this, getString(R.string.cell_transfer_need_box), Toast.LENGTH_LONG).show()
            }
            return
        }
        // Outside the dialogs, series codes are looked up with an empty nomenclature filter, and
        // the result must name its product because the line is built from it.
        val barcodeText = if (barcode.startsWith("series:")) barcode.removePrefix("series:")
        else if (parsed?.second?.isNotEmpty() == true) parsed.second
        else null
        if (barcodeText != null) {
            setLoading(true)
            apiClient.createService().getSeries(scanPrefs.getDecryptedPref("user_token"), barcodeText, "")
                .enqueue(object : Callback<SeriesDto> {
                    override fun onResponse(
                        call: Call<SeriesDto>,
                        response: Response<SeriesDto>
                    ) {
                        setLoading(false)
                        val item = response.body()
                        if (response.isSuccessful && item != null && item.seriesGuid.isNotEmpty() && item.nomenclatureGuid.isNotEmpty()) {
                            applySeries(item)
                        } else {
                            val msg = getString(R.string.cell_inventory_series_not_found, barcodeText)
                            showToast(msg)
                        }
                    }

                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        setLoading(false)
                        Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                    }
                })
        } else if (parsed != null && parsed.second.isEmpty()) {
            // A product barcode with no series part is resolved by guid and passed to
            // handleNomenclature, which may still ask for a series.
            val nomenclatureGuid = parsed.first
            setLoading(true)
            apiClient.createService().getNomenclatureByGuid(scanPrefs.getDecryptedPref("user_token"), nomenclatureGuid)
                .enqueue(object : Callback<NomenclatureDto> {
                    override fun onResponse(
                        call: Call<NomenclatureDto>,
                        response: Response<NomenclatureDto>
                    ) {
                        setLoading(false)
                        val item = response.body()
                        if (response.isSuccessful && item != null && item.nomenclatureGuid.isNotEmpty()) {
                            handleNomenclature(item)
                        } else {
                            val msg = getString(R.string.scan_not_found, nomenclatureGuid)
                            showToast(msg)
                        }
                    }

                    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                        setLoading(false)
                        Toast.makeText(this@InventoryActivity, DialogUtils.errorMessage(this@InventoryActivity, t), Toast.LENGTH_LONG).show()
                    }
                })
        } else {
            // Every other barcode format falls back to the base class handling.
            super.processBarcode(barcode)
        }
    }

    /**
     * Called with the warehouse the user picked; it updates the button and reloads, which discards
     * the current on-screen lines.
     */
    class WarehouseSelectListener(private val activity: InventoryActivity) : (WarehouseDto) -> Unit {
        override fun invoke(wh: WarehouseDto) {
            activity.warehouse = wh
            activity.binding.warehouseButton.text = wh.warehouseName
            activity.loadDocument()
        }
    }

    /**
     * Backed directly by scannedLines, so refreshAdapter reflects every add, merge and clear.
     */
    private inner class InventoryLineAdapter : ArrayAdapter<ScannedLine>(
        this@InventoryActivity, R.layout.item_scanned, scannedLines
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(this@InventoryActivity)
                .inflate(R.layout.item_scanned, parent, false)
            val item = scannedLines[position]
            val tvName = view.findViewById<TextView>(R.id.tvItemName)
            val tvQty = view.findViewById<TextView>(R.id.tvItemQty)
            // Label order is name, characteristic in brackets, cell name, then the series in
            // parentheses.
            val label = StringBuilder(item.name)
            if (item.characteristic.isNotEmpty()) label.append(" [").append(item.characteristic).append("]")
            if (item.cellName.isNotEmpty()) label.append("  ").append(item.cellName)
            val spannable = SpannableStringBuilder(label.toString())
            val seriesLabel = item.seriesLabel()
            if (seriesLabel.isNotEmpty()) {
                val start = spannable.length
                spannable.append(" (").append(seriesLabel).append(")")
                // The span starts after the leading space and stops before the last character. For
                // "Bolt" plus " (S1)", that is indices 5 to 8 of 9, which colours "(S1" and leaves
                // the closing parenthesis plain.
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@InventoryActivity, R.color.science_blue)),
                    start + 1, spannable.length - 1,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The difference is shown only when either quantity is positive, and it is counted
            // minus accounting. For example, 7 counted against 5 shows "+2" in green; 3 against 5
            // shows the formatted -2 in red, with no sign added here.
            if (item.accountingQty > 0.0 || item.quantity > 0.0) {
                val delta = item.quantity - item.accountingQty
                if (delta != 0.0) {
                    val start = spannable.length
                    val sign = if (delta > 0) "+" else ""
                    spannable.append(" (").append(sign).append(ScannedLine.formatNumber(delta)).append(")")
                    // Differences within 0.0001 of zero use the normal text colour, which absorbs
                    // floating-point noise from fractional quantities.
                    val colorRes = when {
                        delta > 0.0001 -> R.color.green
                        delta < -0.0001 -> R.color.red
                        else -> R.color.text_primary
                    }
                    spannable.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(this@InventoryActivity, colorRes)),
                        start + 1, spannable.length - 1,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            tvName.text = spannable
            // The right-hand column always shows the counted quantity, not the difference.
            tvQty.text = ScannedLine.formatNumber(item.quantity)
            return view
        }
    }
}
