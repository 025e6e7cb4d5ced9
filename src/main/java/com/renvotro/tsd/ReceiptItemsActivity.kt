/*
 * Holds the whole receipt state of one order and routes each scan according to the dialog that is
 * open: a line's barcode dialog first, then the series dialog, then the box dialog, and only then
 * item, series and nomenclature look-ups. Every change to a line goes through afterLineChanged. It
 * refreshes the list, saves the entered data per order in preferences and sends the received
 * totals to the server. Series entry loops once per unit left through continueSeriesLoop. Box
 * scans are handled one at a time using packRequestPending, one held scan and a queue. Submitting
 * collects the lines with a received quantity, turns them into operation items and posts them
 * after a confirmation dialog.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.TsdPrefs
import app.printer.PrinterCompat
import app.printer2.LabelData
import app.printer2.PackLabelData
import app.printer2.TsplBuilder
import app.scan.input.DialogUtils
import app.scan.input.PackBufferUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CreateSeriesRequest
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.PurchaseOrderItemDto
import com.renvotro.tsd.net.ReceiptRequest
import com.renvotro.tsd.net.SeriesRefDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.PackBuffer
import databinding.ActivityReceiptItemsBinding
import org.json.JSONObject
import widgets.DatePickerDialog
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Receipt of one purchase order by scanning. The lines come from purchase_order_items; scans count
 * items, series are entered or scanned per line, series can be collected into a box (receipt_pack),
 * and the receipt is posted with POST receipt. Entered data is cached per order and survives a
 * restart; the handlers of the dialogs and requests live in the Receipt* classes beside this one.
 */
class ReceiptItemsActivity : BaseScanActivity2() {

    lateinit var binding: ActivityReceiptItemsBinding
    lateinit var prefs: TsdPrefs
    lateinit var apiClient: ApiClient
    lateinit var adapter: ReceiptLineAdapter
    /**
     * The key of every per-order cache entry and of the server requests; it stays empty when the
     * intent has no order_guid.
     */
    var orderGuid = ""
    /**
     * All lines of the order: the server's rows, plus series lines inserted after their template.
     * The adapter only ever gets a filtered copy.
     */
    val receiptLines = ArrayList<ReceiptLine>()
    /**
     * While true, processBarcode drops item scans; it is set by look-ups, by loading and by
     * submitting.
     */
    @set:JvmName("setIsLoading")
    var isLoading = false
    /**
     * Cleared together with isLoading when the submit button is enabled again.
     */
    var submitting = false
    /**
     * The trimmed search text, read again from the field on each refreshList.
     */
    var searchQuery = ""
    /**
     * Runs work on the main thread; refreshRunnable is removed from it in onDestroy.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    val refreshRunnable = ReceiptItemsRunnable(this, 1)

    // Series entry for one line, and the loop that asks for one series per unit
    var seriesDialog: AlertDialog? = null
    /**
     * The line the series dialog or date picker is for; resolveSeriesByNumber returns without a
     * request while this is null.
     */
    var seriesLine: ReceiptLine? = null
    var seriesNumberInput: EditText? = null
    var seriesExpirationInput: EditText? = null
    /**
     * The field a plain scanned code is written into while the series dialog is open; when null,
     * seriesNumberInput is used.
     */
    var focusedSeriesInput: EditText? = null
    /**
     * While true, item scans outside the dialogs are ignored.
     */
    var waitingForSeries = false
    var expirationMode = false
    /**
     * The line whose series loop is running. continueSeriesLoop ignores calls for any other line
     * and clears this field when no series is left.
     */
    var seriesLoopLine: ReceiptLine? = null
    /**
     * The series still to enter in the loop; showSeriesDialog puts this count in the title while
     * it is above 1.
     */
    var seriesLoopRemaining = 0
    // With the quantity asked after a scan, the series label waits for the quantity
    var pendingLine: ReceiptLine? = null
    var pendingSeriesRef: SeriesRefDto? = null

    // The barcode dialog of a line (long press)
    var packDialog: AlertDialog? = null
    /**
     * When set, scans fill barcodeInput instead of being counted; this is checked before every
     * other scan route.
     */
    var packScanMode = false
    var barcodeInput: EditText? = null

    // A box of series collected for one line
    var packBuffer: PackBuffer? = null
    var packBufferDialog: AlertDialog? = null
    /**
     * Sends scans to handlePackScan; addSeriesToPack opens the box dialog when this is false.
     */
    var packDialogOpen = false
    var counterView: TextView? = null
    var packInputField: EditText? = null
    /**
     * Allows one box look-up or series creation at a time; resetPackState clears it.
     */
    var packRequestPending = false
    /**
     * Set before the request is sent, so further calls to fetchPackReceived send nothing while it
     * stays set.
     */
    var packReceivedLoaded = false
    /**
     * Holds series GUIDs in lower case (Locale.ROOT); addSeriesToPack rejects any series already
     * in this set.
     */
    var seenSeriesNames: MutableSet<String> = mutableSetOf()
    /**
     * True while a box label print runs; printPackLabel ignores new requests until
     * PackLabelPrintDone clears it.
     */
    var labelPrintPending = false
    /**
     * The box quantity dialog; while it is showing, box scans are held in pendingScan and
     * queuedScans.
     */
    private var packQtyDialog: AlertDialog? = null
    /**
     * The next held scan, replayed by flushPendingScan; later scans wait in queuedScans in the
     * order they arrived.
     */
    private var pendingScan: String? = null
    private val queuedScans = ArrayList<String>()

    /** The box that series scanned outside the box dialog go into. */
    val activeAppendBuffer: PackBuffer? get() = packBuffer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReceiptItemsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = TsdPrefs(this)
        apiClient = ApiClient(prefs)
        // A missing order_guid leaves an empty key, which is then used for both the caches and the
        // requests.
        orderGuid = intent.getStringExtra("order_guid").orEmpty()
        binding.titleText.text = intent.getStringExtra("order_title").orEmpty()
        updateHeaderViews()
        adapter = ReceiptLineAdapter(this, ReceiptLineNameClick(this), ReceiptLineQtyClick(this))
        binding.listView.adapter = adapter
        binding.listView.setOnTouchListener(ReceiptItemsSwipeListener(Ref.FloatRef(), Ref.FloatRef(), Ref.IntRef(), this))
        binding.listView.onItemLongClickListener = ItemLongClickListener(this, 1)
        binding.searchInput.addTextChangedListener(ReceiptSearchWatcher(this))
        binding.submitButton.setOnClickListener(ReceiptItemsClickHandler(this, 0))
        // Loading starts at once; cached lines can appear before the server answers.
        loadItems()
    }

    override fun onDestroy() {
        // Removes a refresh that is still scheduled, so it cannot run against views of a destroyed
        // activity.
        uiHandler.removeCallbacks(refreshRunnable)
        super.onDestroy()
    }

    override fun processBarcode(barcode: String) {
        // Session codes (login:, order: ...) go to the scan router first.
        if (sendBarcode(barcode)) return
        // Trimming happens after the router, so the router sees the raw scan.
        val code = barcode.trim()
        if (code.isEmpty()) return
        // The barcode dialog of a line takes the scan into its field.
        if (packScanMode) {
            barcodeInput?.setText(code)
            barcodeInput?.setSelection(code.length)
            return
        }
        // In the series dialog a series label is looked up; any other code is the series number.
        if (seriesDialog != null) {
            // seriesGuidOf accepts both "series:" codes and item labels that carry a series.
            val guid = seriesGuidOf(code)
            // The look-up is posted to the main handler, so it runs after this scan handler
            // returns.
            if (guid != null) uiHandler.post(SeriesNumberLookup(this, guid))
            else (focusedSeriesInput ?: seriesNumberInput)?.setText(code)
            return
        }
        // This is checked after the series dialog, so when both dialogs are open the series dialog
        // takes the scan.
        if (packDialogOpen) {
            handlePackScan(code)
            return
        }
        // Item scans are dropped, not queued, while a request runs or a series is awaited.
        if (isLoading || waitingForSeries) return
        // An item label that also carries a series goes to the series branch below. For example, a
        // label with both parts is resolved by its series, and one with an empty series part is
        // resolved by its nomenclature GUID.
        val label = TsplBuilder.parseNomenclatureBarcode(code)
        val seriesGuid = seriesGuidOf(code)
        if (seriesGuid != null) {
            setLoading(true)
            // The third argument is empty here, whereas resolveSeriesByNumber passes the line's
            // nomenclature.
            apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesGuid, "")
                .enqueue(ResolveAndAddSeriesCallback(this, seriesGuid))
        } else if (label != null) {
            setLoading(true)
            // The first part of the label serves as the nomenclature GUID.
            apiClient.createService().getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), label.first)
                .enqueue(ReceiptResolveNomenclatureByGuidCallback(this, label.first))
        } else {
            // A barcode already bound to a line is counted without asking the server.
            val line = receiptLines.firstOrNull { it.barcode.equals(code, ignoreCase = true) }
            if (line != null) {
                // The given loop is used only when the line requires series numbers; see
                // receiveOne.
                receiveOne(line, SeriesLoopOnBarcode(this, line))
                return
            }
            setLoading(true)
            // Any other code goes to the server, and the callback keeps the code.
            apiClient.createService().getNomenclature(prefs.getDecryptedPref("user_token"), code)
                .enqueue(ReceiptNomenclatureCallback(this, code))
        }
    }

    /** The series GUID a scanned code carries: "series:" codes and item labels with a series. */
    private fun seriesGuidOf(code: String): String? {
        val label = TsplBuilder.parseNomenclatureBarcode(code)
        return when {
            // For example "series: ab12 " gives "ab12". A bare "series:" gives null, so the scan
            // falls through to item handling.
            code.startsWith("series:", ignoreCase = true) -> code.substring("series:".length).trim().ifEmpty { null }
            // An item label with an empty series part gives null, so the scan is treated as a
            // plain item.
            label != null -> label.second.ifEmpty { null }
            else -> null
        }
    }

    /** A scanned item: the first line of it that is not yet full (or its first line) receives one unit. */
    fun onNomenclatureScanned(nom: com.renvotro.tsd.net.NomenclatureDto) {
        // GUIDs are compared ignoring case; an empty characteristic on the scan matches every
        // characteristic of the item.
        val lines = receiptLines.filter {
            it.dto.nomenclatureGuid.equals(nom.nomenclatureGuid, ignoreCase = true) &&
                (nom.characteristicGuid.isEmpty() || it.dto.characteristicGuid.equals(nom.characteristicGuid, ignoreCase = true))
        }
        // The 0.001 margin absorbs floating-point error. For example, lines at 3 of 3 and 1 of 2
        // give the second line; with every line full, the first line takes the over-receipt.
        val line = lines.firstOrNull { it.received + 0.001 < it.dto.quantity } ?: lines.firstOrNull()
        if (line == null) {
            showToast(getString(R.string.receipt_item_not_in_order, nom.nomenclatureName))
            // The feedback signal marks the rejected scan.
            signalScanFeedback()
            return
        }
        receiveOne(line, SeriesLoopOnNomenclature(this, line))
    }

    /**
     * Series lines ask for their series (one per unit for series numbers); other lines count one
     * more unit. Receipt over the ordered quantity is counted and shown as a warning.
     */
    private fun receiveOne(line: ReceiptLine, seriesLoop: () -> Unit) {
        when {
            // Items that require series numbers run the given series loop. It is posted to the
            // list view, so it starts after the current event.
            line.dto.seriesNumberRequired -> binding.listView.post(seriesLoop)
            // Other series items open the series entry for one unit.
            line.dto.series -> promptSeriesInput(line)
            else -> {
                line.received += 1.0
                afterLineChanged(line)
                // The check comes after the line is saved, so the over-receipt is kept. With 5
                // ordered, the sixth scan shows "name: 6 / 5".
                if (line.received > line.dto.quantity + 0.001) {
                    showWarningState(getString(R.string.receipt_over_order, progressText(line)))
                    signalScanFeedback()
                }
                // Posted, so it runs after this scan has been fully handled.
                if (prefs.isAskQtyAfterScan) binding.listView.post(MultiTaskRunnable(this, line))
            }
        }
    }

    /**
     * For example "Item [Red]: 2.5 / 3"; this text is used by the info and the over-receipt
     * messages.
     */
    private fun progressText(line: ReceiptLine) =
        "${line.displayName}: ${ReceiptLine.formatQty(line.received)} / ${ReceiptLine.formatQty(line.dto.quantity)}"

    /**
     * Every change to a line ends here: the list, the local cache, the server progress and the
     * status text, in that order.
     */
    private fun afterLineChanged(line: ReceiptLine) {
        refreshList()
        saveItemsCache()
        syncReceivedWithServer()
        showInfoState(progressText(line))
    }

    // ------------------------------------------------------------------
    // Lines, cache and progress
    // ------------------------------------------------------------------

    fun loadItems() {
        val cached: List<PurchaseOrderItemDto>? = try {
            // Broken cache JSON gives null, and the order is then loaded from the server alone.
            cacheRoot(ITEMS_CACHE).get(orderGuid)?.let {
                apiClient.gson.fromJson<List<PurchaseOrderItemDto>>(it, object : TypeToken<List<PurchaseOrderItemDto>>() {}.type)
            }
        } catch (e: Exception) {
            null
        }
        // The cached order is shown at once; the server's answer then replaces it.
        if (receiptLines.isEmpty() && !cached.isNullOrEmpty()) restoreLines(cached)
        // The spinner appears only when no cached lines are on screen.
        if (receiptLines.isEmpty()) binding.stateView.showProgress(getString(R.string.loading))
        // isLoading is set even without the spinner, so scans stay blocked while the cached lines
        // are visible.
        isLoading = true
        // The cached list goes to the callback along with the request.
        apiClient.createService().getPurchaseOrderItems(prefs.getDecryptedPref("user_token"), orderGuid)
            .enqueue(LoadItemsCallback(this, cached))
    }

    /** Lines of the cached items with the data entered before, as saveItemsCache stored it. */
    private fun restoreLines(items: List<PurchaseOrderItemDto>) {
        receiptLines.clear()
        // The lines are rebuilt from the items, so series lines added earlier exist again only if
        // the saved entries recreate them.
        receiptLines.addAll(ReceiptLine.buildConsolidated(items))
        // Unreadable saved entries count as none.
        val saved: List<CachedLine> = try {
            cacheRoot(LINES_CACHE).get(orderGuid)?.let {
                apiClient.gson.fromJson<List<CachedLine>>(it, object : TypeToken<List<CachedLine>>() {}.type)
            } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        for (c in saved) {
            // GUIDs are compared exactly here, unlike the case-insensitive matching used for
            // scans.
            val same = receiptLines.filter { it.dto.nomenclatureGuid == c.nomenclatureGuid && it.dto.characteristicGuid == c.characteristicGuid }
            // An entry counts as series data when any one of its series fields is set.
            val series = c.seriesGuid.isNotEmpty() || c.seriesNumber.isNotEmpty() || c.seriesExpiration.isNotEmpty()
            // The choice goes in this order: an expiration line, or a plain line for an entry
            // without series; then a line with the same series; else a new line for the item,
            // appended at the end. Entries of items no longer in the order are skipped. For
            // example, two saved series of one item become two new lines, and the empty template
            // is left to removeRedundantTemplates.
            val line = same.firstOrNull { it.isExpirationMode || (!series && !it.hasSeriesData()) }
                ?: same.firstOrNull { series && it.seriesGuid == c.seriesGuid && it.seriesNumber == c.seriesNumber && it.seriesExpiration == c.seriesExpiration }
                ?: same.firstOrNull()?.let { t -> ReceiptLine(t.dto, 0.0, "", "", "", "").also { receiptLines.add(it) } }
                ?: continue
            mergeCachedLine(line, c)
        }
        // Drops the templates made redundant by the series lines just restored, before the list is
        // drawn.
        removeRedundantTemplates()
        refreshList()
    }

    /** Puts the entered data of a cached line back on a line. */
    fun mergeCachedLine(line: ReceiptLine, cached: CachedLine) {
        // Values are overwritten rather than added, so merging the same entry twice gives the same
        // line.
        line.received = cached.received
        line.barcode = cached.barcode
        line.seriesGuid = cached.seriesGuid
        line.seriesNumber = cached.seriesNumber
        line.seriesExpiration = cached.seriesExpiration
        // Empty saved lists leave the line's own lists untouched.
        if (cached.seriesNumbers.isNotEmpty()) line.replaceSeriesSlots(cached.seriesNumbers, cached.seriesQtys, cached.seriesGuids)
        if (cached.expirationEntries.isNotEmpty()) {
            line.expirationEntries.clear()
            line.expirationEntries.addAll(cached.expirationEntries)
        }
    }

    /** Series template lines whose item already has a line with series data are dropped. */
    fun removeRedundantTemplates() {
        // The key joins the item GUID and the characteristic with a bar; RedundantTemplateFilter
        // decides which lines with those keys are removed.
        val seriesKeys = receiptLines.filter { it.hasSeriesData() }
            .map { "${it.dto.nomenclatureGuid}|${it.dto.characteristicGuid}" }.toSet()
        receiptLines.removeAll(RedundantTemplateFilter(seriesKeys))
    }

    fun refreshList() {
        // The query is read again from the field each time, so callers need not pass it.
        searchQuery = binding.searchInput.text?.toString()?.trim().orEmpty()
        val query = searchQuery.lowercase()
        // The adapter gets a copy, so later changes to receiptLines show only after the next
        // refresh.
        adapter.items = if (query.isEmpty()) ArrayList(receiptLines) else receiptLines.filter {
            // Matches the name, the article or the bound barcode, all lowercased.
            it.displayName.lowercase().contains(query) || it.dto.article.lowercase().contains(query) ||
                it.barcode.lowercase().contains(query)
        }
        adapter.notifyDataSetChanged()
        // The totals cover every line, not only the filtered ones.
        binding.statusText.text = getString(
            R.string.receipt_totals,
            ReceiptLine.formatQty(receiptLines.sumOf { it.received }),
            ReceiptLine.formatQty(receiptLines.sumOf { it.dto.quantity }),
        )
    }

    /** The entered data of every line, per order (the lines themselves come with the items cache). */
    fun saveItemsCache() {
        // Only lines with something entered are stored; untouched lines come back from the items
        // cache.
        val entered = receiptLines.filter { it.received > 0.0 || it.barcode.isNotEmpty() || it.hasSeriesData() }.map {
            CachedLine(
                it.dto.nomenclatureGuid, it.dto.characteristicGuid, it.received, it.seriesGuid, it.seriesNumber,
                it.seriesExpiration, it.barcode, it.seriesNumbers, it.expirationEntries, it.seriesQtys, it.seriesGuids,
            )
        }
        val root = cacheRoot(LINES_CACHE)
        // The whole map of orders is read and written back, so the entries of other orders are
        // kept.
        root.add(orderGuid, apiClient.gson.toJsonTree(entered))
        // apply() writes to disk in the background; reads from the same preferences see the new
        // value at once.
        prefs.prefs.edit().putString(LINES_CACHE, root.toString()).apply()
    }

    /** The open box of this order, kept until it is posted or cancelled. */
    fun savePackCache() {
        val root = cacheRoot(PACK_CACHE)
        val pb = packBuffer
        // A null box removes the order's entry instead of storing null.
        if (pb == null) root.remove(orderGuid) else root.add(orderGuid, apiClient.gson.toJsonTree(pb))
        prefs.prefs.edit().putString(PACK_CACHE, root.toString()).apply()
    }

    /** The box label still to print; null when it is printed or given up. */
    fun savePendingPackPrint(pending: PendingPackPrint?) {
        // Null is stored as an empty string, not removed; this is a single key, not an entry per
        // order.
        val json = if (pending == null) "" else apiClient.gson.toJson(pending)
        prefs.prefs.edit().putString("pending_pack_print", json).apply()
    }

    private fun cacheRoot(key: String): JsonObject = try {
        // A missing key, a null parse result or unreadable JSON all give an empty object, so
        // callers can always add and remove entries.
        apiClient.gson.fromJson(prefs.prefs.getString(key, "{}") ?: "{}", JsonObject::class.java) ?: JsonObject()
    } catch (e: Exception) {
        JsonObject()
    }

    /** Received quantities per item go to the proxy, so other terminals see the progress. */
    fun syncReceivedWithServer() {
        val lines = JSONObject()
        for (l in receiptLines) {
            // Lines of one item and characteristic are summed under one key. For example, series
            // lines with 2 and 3 received send 5.
            val key = l.dto.nomenclatureGuid + "|" + l.dto.characteristicGuid
            lines.put(key, lines.optDouble(key, 0.0) + l.received)
        }
        // Runs on a separate thread, and the number of lines goes along with the totals.
        Thread(ReceiptProgressRunnable(this, receiptLines.size, lines)).start()
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
        // Unlike the bare isLoading assignments elsewhere, this also shows or hides the state
        // view.
        if (loading) binding.stateView.showProgress(getString(R.string.loading)) else binding.stateView.hide()
    }

    fun showLoading(text: String) {
        binding.stateView.showProgress(text)
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    fun createTitleView(title: String): TextView = TextView(this).apply {
        text = title
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        // 16 dp is converted to pixels using the screen density, and the bottom padding is half of
        // it.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad / 2)
    }

    private fun quantityInput(value: Double, decimal: Boolean = true) = EditText(this).apply {
        // Decimal input for line quantities; box quantities pass decimal = false and accept whole
        // numbers only.
        inputType = if (decimal) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_NUMBER
        setText(ReceiptLine.formatQty(value))
        // The cursor goes to the end and the field takes focus, so the shown value can be edited
        // at once.
        setSelection(text.length)
        requestFocus()
    }

    private fun showInputDialog(builder: MaterialAlertDialogBuilder): AlertDialog {
        // Every input dialog gets the same cancel button, which only closes it.
        val dialog = builder.setNegativeButton(R.string.button_cancel, null).create()
        // The keyboard is forced visible, so the quantity can be typed without tapping the field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
        // The width is fitted after show(), once the dialog window exists.
        DialogUtils.fitDialogWidth(dialog)
        return dialog
    }

    // ------------------------------------------------------------------
    // Quantity dialogs
    // ------------------------------------------------------------------

    /** The received quantity of a line, typed over. */
    fun showLineQtyDialog(line: ReceiptLine) {
        // Starts from the quantity already received on the line.
        val input = quantityInput(line.received)
        showInputDialog(
            MaterialAlertDialogBuilder(this).setCustomTitle(createTitleView(line.displayName))
                .setView(DialogUtils.wrapInScrollView(input))
                .setPositiveButton(R.string.button_ok, ReceiptItemsDialogClickListener2(input, this, line, 0)),
        )
    }

    /**
     * The quantity after a scan or a series. For an expiration line [label] is the expiration the
     * quantity belongs to, and [seriesGuid] its series when known.
     */
    fun showQtyDialog(line: ReceiptLine, label: String = line.displayName, defaultQty: Double = line.received, seriesGuid: String = "") {
        // defaultQty defaults to what the line already has; callers pass remainingFor when the
        // series is new.
        val input = quantityInput(defaultQty)
        showInputDialog(
            MaterialAlertDialogBuilder(this).setCustomTitle(createTitleView(label))
                .setMessage(getString(R.string.receipt_ordered, ReceiptLine.formatQty(line.dto.quantity)))
                .setView(DialogUtils.wrapInScrollView(input))
                .setPositiveButton(
                    R.string.button_ok,
                    ReceiptQuantityConfirmListener(input, this, line.isExpirationMode, line, seriesGuid, label),
                ),
        )
    }

    /** The quantity of one expiration of a line; zero removes it. */
    fun showExpirationQtyDialog(line: ReceiptLine, expiration: String, scannedGuid: String) {
        // index is -1 for an expiration not yet entered; the listener uses it to either replace
        // the entry or add a new one.
        val index = line.expirationEntries.indexOfFirst { it.seriesExpiration == expiration }
        val entry = line.expirationEntries.getOrNull(index)
        val plan = line.planQtyFor(expiration)
        // The default is the entered quantity, else the planned quantity, else 1. For example, a
        // plan of 4 with no entry shows 4.
        val input = quantityInput(entry?.quantity ?: if (plan > 0.001) plan else 1.0)
        showInputDialog(
            MaterialAlertDialogBuilder(this).setCustomTitle(createTitleView(line.displayName))
                .setMessage(if (plan > 0.001) "$expiration (${getString(R.string.receipt_ordered, ReceiptLine.formatQty(plan))})" else expiration)
                .setView(DialogUtils.wrapInScrollView(input))
                .setPositiveButton(R.string.button_ok, QuantityDialogClickListener2(input, this, entry, scannedGuid, expiration, line, index)),
        )
    }

    /** The quantity of a series going into the box, at most [packPickStep]. */
    fun showSeriesQtyDialog(labelText: String, packRemainingRaw: Double, packPickStep: Double, onConfirmed: (Double) -> Unit) {
        // Whole numbers only, starting from what is left of the box plan.
        val input = quantityInput(packRemainingRaw, decimal = false)
        val dialog = showInputDialog(
            MaterialAlertDialogBuilder(this).setTitle(labelText)
                .setMessage(PackBufferUtils.formatProgress(packBuffer))
                .setView(DialogUtils.wrapInScrollView(input))
                .setPositiveButton(R.string.button_ok, ReceiptQuantityDialogListener(input, this, labelText, packRemainingRaw, packPickStep, onConfirmed)),
        )
        // Scans that arrive while the quantity is asked are handled once the dialog closes.
        dialog.setOnDismissListener(ReceiptDismissListener(this, 0))
        // Kept so that handlePackScan can see the dialog showing and hold new scans.
        packQtyDialog = dialog
    }

    // ------------------------------------------------------------------
    // Series
    // ------------------------------------------------------------------

    /** Starts the series entry of a line: a date for expiration-only items, else the series dialog once per unit left. */
    fun promptSeriesInput(line: ReceiptLine) {
        // Expiration-only items skip the series dialog and go straight to a date picker.
        if (line.dto.seriesExpirationRequired && !line.dto.seriesNumberRequired) {
            expirationMode = true
            waitingForSeries = true
            seriesLine = line
            DatePickerDialog(this, "", SeriesDateCallback(this, line), null, null, SeriesDismissCallback(this))
            return
        }
        // Rounded up, with a minimum of 1. For example, 5 ordered and 2.5 received gives 3, and a
        // full or over-received line still asks for one series.
        val remaining = Math.ceil(line.dto.quantity - line.received).toInt()
        SeriesEntryStartCallback(this, if (remaining < 1) 1 else remaining, line).invoke()
    }

    fun showSeriesDialog(line: ReceiptLine) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_series_input, null)
        val number = view.findViewById<EditText>(R.id.etSeriesNumber)
        val expiration = view.findViewById<EditText>(R.id.etSeriesExpiration)
        // Only the fields the item asks for are shown; with neither required, both are offered.
        val askNumber = line.dto.seriesNumberRequired || !line.dto.seriesExpirationRequired
        val askExpiration = line.dto.seriesExpirationRequired || !line.dto.seriesNumberRequired
        if (!askNumber) {
            number.visibility = View.GONE
            view.findViewById<View>(R.id.tvSeriesNumberLabel).visibility = View.GONE
        }
        if (!askExpiration) {
            expiration.visibility = View.GONE
            view.findViewById<View>(R.id.tvSeriesExpirationLabel).visibility = View.GONE
        } else {
            expiration.onFocusChangeListener = ExpirationFocusListener(0, expiration, this)
            expiration.setOnClickListener(ActionClickListener(4, expiration, this))
        }
        // The remaining count is shown only while this line's loop has more than one series left.
        val title = if (seriesLoopLine === line && seriesLoopRemaining > 1)
            getString(R.string.receipt_series_left, line.displayName, seriesLoopRemaining) else line.displayName
        val builder = MaterialAlertDialogBuilder(this).setCustomTitle(createTitleView(title)).setView(view)
            .setPositiveButton(R.string.button_ok, InputConfirmListener(number, expiration, line, this, 1))
            .setNegativeButton(R.string.button_cancel, null)
        // Series-number items can be taken in boxes of scanned series instead.
        if (line.dto.seriesNumberRequired) builder.setNeutralButton(R.string.receipt_pack_start, ReceiptLineClickListener(this, line))
        val dialog = builder.create()
        // processBarcode reads these fields to route scans into the open dialog.
        seriesDialog = dialog
        seriesLine = line
        seriesNumberInput = number
        seriesExpirationInput = expiration
        // A scan goes into the number field when a number is asked for, and into the expiration
        // otherwise.
        focusedSeriesInput = if (askNumber) number else expiration
        waitingForSeries = true
        dialog.setOnDismissListener(DialogDismissListener(this, dialog, 1))
        dialog.setOnKeyListener(ReceiptItemsKeyListener(this, 0))
        dialog.show()
        DialogUtils.fitDialogWidth(dialog)
    }

    fun showExpirationDatePicker(input: EditText) {
        // The keyboard is hidden first; the field's current text becomes the picker's starting
        // value.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)
        DatePickerDialog(this, input.text.toString().trim(), { date: String -> input.setText(date) }, null, null)
    }

    /** The typed series is looked up or created on the server (POST series). */
    fun confirmSeriesEntry(line: ReceiptLine, number: String, expiration: String) {
        // The request finds or creates the series, and SeriesDialogConfirmedCallback continues
        // with the line.
        setLoading(true)
        apiClient.createService()
            .createSeries(prefs.getDecryptedPref("user_token"), CreateSeriesRequest(line.dto.nomenclatureGuid, number, expiration))
            .enqueue(SeriesDialogConfirmedCallback(this, line))
    }

    /** A series scanned into the series dialog. */
    fun resolveSeriesByNumber(code: String) {
        // Without a series dialog line, no request is made.
        val line = seriesLine ?: return
        setLoading(true)
        // The line's nomenclature is sent along with the scanned code.
        apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), code, line.dto.nomenclatureGuid)
            .enqueue(ReceiptResolveSeriesCallback(this, line))
    }

    /** A series found or created for [line]: it goes into the line's numbers, expirations or series lines. */
    fun handleSeriesResult(line: ReceiptLine, seriesGuid: String, number: String, expiration: String, productionDate: String) {
        when {
            line.dto.seriesNumberRequired -> {
                // addOrFindNumber returns the number's slot and whether it was new; a negative
                // index ends with the series-number-required message.
                val (index, isNew) = DialogUtils.addOrFindNumber(line.seriesNumbers, line.seriesQtys, line.seriesGuids, number, seriesGuid)
                if (index < 0) {
                    showToast(getString(R.string.series_number_required_msg))
                    // With added = false the loop count stays the same, so the dialog asks again
                    // for the same unit.
                    continueSeriesLoop(line, false)
                    return
                }
                // A number line keeps a single expiration, taken from the last series received.
                line.seriesExpiration = expiration
                // received follows the series quantities; for example, slots of 1, 1 and 3 give 5.
                line.received = line.seriesReceived()
                afterLineChanged(line)
                // Only a new number prints its label; the loop then continues through
                // ContinueAfterSeriesAction.
                if (isNew) printSeriesLabelFields(line, seriesGuid, number, expiration, productionDate, ContinueAfterSeriesAction(this, line, true))
                else {
                    // A number already on the line does not count as added, so the loop asks
                    // again.
                    showToast(getString(R.string.receipt_series_duplicate, number))
                    continueSeriesLoop(line, false)
                }
            }
            line.isExpirationMode -> {
                // An empty expiration falls back to the series number as the entry key.
                val label = expiration.ifEmpty { number }
                // Instance items add one unit per scan; the others ask for the quantity,
                // defaulting to what is left.
                if (line.dto.seriesInstance == true) recordInstanceExpiration(line, label, seriesGuid)
                else showQtyDialog(line, label, remainingFor(line), seriesGuid)
            }
            else -> applySeriesInput(line, seriesGuid, number, expiration)
        }
    }

    /** A series for a line without series numbers: the line takes it, or a line of its own is made for it. */
    fun applySeriesInput(line: ReceiptLine, seriesGuid: String, number: String, expiration: String) {
        // The series dialog is closed first, before any line changes.
        seriesDialog?.dismiss()
        // A line of the same item that already holds this series GUID is reused. Otherwise the
        // template is used while it is still empty, and else a new line is made for the series.
        val target = receiptLines.firstOrNull {
            it.dto.nomenclatureGuid == line.dto.nomenclatureGuid && it.dto.characteristicGuid == line.dto.characteristicGuid &&
                it.seriesGuid.isNotEmpty() && it.seriesGuid.equals(seriesGuid, ignoreCase = true)
        } ?: if (!line.hasSeriesData()) line else ReceiptLine(line.dto, 0.0, "", "", "", line.barcode).also {
            // The new line is inserted just after the line the series was entered for.
            receiptLines.add(receiptLines.indexOf(line) + 1, it)
        }
        target.seriesGuid = seriesGuid
        target.seriesNumber = number
        target.seriesExpiration = expiration
        // The value is set to 1, not increased, so scanning a series again resets its line to one
        // unit until the quantity dialog changes it.
        target.received = 1.0
        afterLineChanged(target)
        // Series with a quantity (not one unit each) ask how much of the series came.
        if (line.dto.seriesInstance == false || prefs.isAskQtyAfterScan) showQtyDialog(target, target.seriesLabel, remainingFor(target))
        else continueSeriesLoop(line, true)
    }

    /** What the other lines of the item leave of the ordered quantity; 1 when nothing is left. */
    private fun remainingFor(line: ReceiptLine): Double {
        val others = receiptLines.filter {
            it !== line && it.dto.nomenclatureGuid == line.dto.nomenclatureGuid && it.dto.characteristicGuid == line.dto.characteristicGuid
        }.sumOf { it.received }
        // For example, 10 ordered with 4 on other lines gives 6; an expiration line also subtracts
        // its own received. When nothing is left, 1 is offered.
        val remaining = line.dto.quantity - others - (if (line.isExpirationMode) line.received else 0.0)
        return if (remaining > 0.001) remaining else 1.0
    }

    /** Next turn of the series loop: one series fewer when one was added, the dialog again while any is left. */
    fun continueSeriesLoop(line: ReceiptLine, added: Boolean) {
        // Calls for a line that is not looping are ignored, so single series entries open no
        // further dialogs.
        if (seriesLoopLine !== line) return
        if (added) seriesLoopRemaining--
        if (seriesLoopRemaining > 0) showSeriesDialog(line)
        else seriesLoopLine = null
    }

    /** The quantity of an expiration, once its series is known. */
    fun confirmSeriesQuantity(line: ReceiptLine, seriesLabel: String, qty: Double, seriesGuid: String, dialog: DialogInterface) {
        // The entry is saved and the dialog dismissed before the loop may open the next one.
        setExpirationQty(line, seriesLabel, qty, seriesGuid)
        dialog.dismiss()
        continueSeriesLoop(line, true)
    }

    fun setExpirationQty(line: ReceiptLine, expiration: String, qty: Double, seriesGuid: String) {
        // An existing expiration is replaced, not added to, so the caller passes the full
        // quantity.
        val index = line.expirationEntries.indexOfFirst { it.seriesExpiration == expiration }
        val entry = ExpirationEntry(expiration, qty, seriesGuid)
        if (index >= 0) line.expirationEntries[index] = entry else line.expirationEntries.add(entry)
        // The expiration set last becomes the line's shown expiration.
        line.seriesExpiration = expiration
        refreshLineTotals(line)
    }

    /** One more unit of an expiration, for items counted one instance per scan. */
    fun recordInstanceExpiration(line: ReceiptLine, expiration: String, seriesGuid: String) {
        val entry = line.entryFor(expiration)
        // The entry keeps its GUID when the scan brings none; for example, an entry at 2 becomes
        // 3.
        setExpirationQty(line, expiration, (entry?.quantity ?: 0.0) + 1.0, seriesGuid.ifEmpty { entry?.seriesGuid.orEmpty() })
    }

    fun addExpirationWithGuid(line: ReceiptLine, expiration: String, seriesGuid: String) {
        // Without a GUID the series is first found or created by its expiration, and the callback
        // then records the unit.
        if (seriesGuid.isEmpty()) ensureSeriesGuid(line.dto.nomenclatureGuid, "", expiration, RecordScannedInstanceExpirationCallback(this, line, expiration))
        else recordInstanceExpiration(line, expiration, seriesGuid)
    }

    /** An expiration line receives what its expirations add up to. */
    fun refreshLineTotals(line: ReceiptLine) {
        // For expiration lines the entries are the only source of received; entries of 2 and 3
        // give 5.
        line.received = line.expirationEntries.sumOf { it.quantity }
        afterLineChanged(line)
    }

    /** Finds or creates the series (POST series) and hands its GUID on. */
    fun ensureSeriesGuid(nomenclatureGuid: String, number: String, expiration: String, onReady: (String) -> Unit) {
        // isLoading is set without the spinner, so item scans are ignored until it is cleared.
        isLoading = true
        apiClient.createService()
            .createSeries(prefs.getDecryptedPref("user_token"), CreateSeriesRequest(nomenclatureGuid, number, expiration))
            .enqueue(EnsureSeriesGuidCallback(this, onReady))
    }

    /** A series label is either a date (its expiration) or a series number. */
    fun splitNumberAndExpiration(label: String): Pair<String, String> =
        if (DATE.matches(label.trim())) "" to label.trim() else label.trim() to ""

    // ------------------------------------------------------------------
    // Labels
    // ------------------------------------------------------------------

    fun printSeriesLabelFields(line: ReceiptLine, seriesGuid: String, number: String, expiration: String, productionDate: String, onDone: (() -> Unit)?) {
        // A portrait label always carries the article.
        val showArticle = prefs.isPrintArticleOnLabel || prefs.isPortraitLabel
        // For example, the characteristic Red adds " [Red]" after the name.
        val characteristic = if (line.dto.characteristic.isEmpty()) "" else " [" + line.dto.characteristic + "]"
        val data = LabelData(
            line.dto.nomenclatureGuid, line.dto.nomenclatureFullName.ifEmpty { line.dto.nomenclatureName } + characteristic,
            number, expiration, productionDate, seriesGuid, if (showArticle) line.dto.article else "",
        )
        val doPrint = SeriesLabelPrint(this, data)
        // Without the copies question one copy is printed and onDone runs at once; with it, onDone
        // is handed to the copies dialog as its last callback.
        if (!prefs.isAskCopiesBeforePrint) {
            doPrint(1)
            onDone?.invoke()
        } else {
            DialogUtils.showCopiesDialog(this, doPrint) { onDone?.invoke() }
        }
    }

    fun printPackSeriesLabel(seriesGuid: String, number: String, expiration: String, productionDate: String) {
        // Does nothing without an open box; the article comes from the first line of the box's
        // item.
        val pb = packBuffer ?: return
        val article = receiptLines.firstOrNull { it.dto.nomenclatureGuid == pb.nomenclatureGuid }?.dto?.article.orEmpty()
        // One copy is passed, and no copies question is asked.
        PrinterCompat.showLabelSizeDialog(
            this,
            LabelData(pb.nomenclatureGuid, pb.nomenclatureName, number, expiration, productionDate, seriesGuid,
                if (prefs.isPrintArticleOnLabel || prefs.isPortraitLabel) article else ""),
            1,
            PackSeriesLabelPrintCallback(this),
        )
    }

    /** The box label; it stays saved until it is printed, and is offered again after printing. */
    fun printPackLabel(pending: PendingPackPrint) {
        // A second request made while a print runs is dropped.
        if (labelPrintPending) return
        val data = PackLabelData(pending.boxGuid, pending.boxCode, pending.nomenclatureName, pending.quantityTotal)
        val done = PackLabelPrintDone(this)
        // The flag is set only when a printer is configured; without one it stays false.
        if (PrinterCompat.isPrinterConfigured(this)) labelPrintPending = true
        val doPrint = PackLabelPrint(this, data, done, pending)
        if (!prefs.isAskCopiesBeforePrint) {
            doPrint(1)
        } else {
            // The confirm handler sets this shared flag before printing, so the dismiss handler
            // clears state only when nothing was confirmed.
            val confirmed = Ref.BooleanRef()
            DialogUtils.showCopiesDialog(this, PackLabelCopiesConfirmed(confirmed, doPrint), PackLabelCopiesDismissed(confirmed, done, this))
        }
    }

    fun showPrintDialog(pending: PendingPackPrint) {
        // Skipped while the activity is finishing, so no dialog opens on a closing screen.
        if (isFinishing) return
        // Not cancelable, so the user must choose either OK or printing again.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.pack_aggregation_pending_dialog_title)
            .setMessage(getString(R.string.pack_aggregation_pending_dialog_message,
                pending.nomenclatureName, ReceiptLine.formatQty(pending.quantityTotal), pending.boxCode))
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.pack_aggregation_print_again, DialogClickListener(this, pending, DialogClickListener.MODE_RECEIPT_PRINT_AND_NEXT))
            .show()
    }

    // ------------------------------------------------------------------
    // Box of series (receipt_pack)
    // ------------------------------------------------------------------

    fun showPackDialog() {
        // Needs an open box; without one nothing is shown.
        val pb = packBuffer ?: return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_receipt_pack, null)
        counterView = view.findViewById(R.id.packCounter)
        packInputField = view.findViewById<EditText>(R.id.packInput).apply {
            setOnEditorActionListener(EditorActionListener(this@ReceiptItemsActivity, 0))
        }
        // Create and undo get null listeners here; their handling is attached by
        // ReceiptItemsShowListener once the dialog shows.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(pb.nomenclatureName)
            .setView(view)
            .setPositiveButton(R.string.receipt_pack_create, null)
            .setNeutralButton(R.string.receipt_pack_undo, null)
            .setNegativeButton(R.string.button_cancel, ReceiptItemsDialogClickListener(this, 0))
            .create()
        dialog.setOnShowListener(ReceiptItemsShowListener(dialog, this))
        dialog.setOnDismissListener(DialogDismissListener(this, dialog, 0))
        dialog.setOnKeyListener(ReceiptItemsKeyListener(this, 2))
        packBufferDialog = dialog
        // Set before show(), so scans that arrive right away go to the box.
        packDialogOpen = true
        dialog.show()
        DialogUtils.fitDialogWidth(dialog)
        updateCounterLabel()
    }

    fun updateCounterLabel() {
        val pb = packBuffer
        // The progress comes first, then one line per entry: the number, else the expiration, with
        // " × qty" unless the quantity is exactly 1, for example "A12 × 3".
        counterView?.text = PackBufferUtils.formatProgress(pb) + pb?.entries.orEmpty().joinToString("") {
            "\n" + it.seriesNumber.ifEmpty { it.seriesExpiration } + if (it.quantity == 1.0) "" else " × " + ReceiptLine.formatQty(it.quantity)
        }
    }

    /** The series already packed in this order's boxes, so that none goes into a second box. */
    fun fetchPackReceived() {
        if (packReceivedLoaded) return
        packReceivedLoaded = true
        apiClient.createService().getReceiptPackReceived(prefs.getDecryptedPref("user_token"), orderGuid)
            .enqueue(EnsurePackReceivedLoadedCallback(this))
    }

    private fun handlePackScan(code: String) {
        val pb = packBuffer ?: return
        // One look-up at a time: a scan meanwhile waits for the current one.
        if (packRequestPending || packQtyDialog?.isShowing == true) {
            // The first held scan goes to pendingScan and later ones to queuedScans, so for scans
            // A, B and C, A is replayed first.
            if (pendingScan == null) pendingScan = code else queuedScans.add(code)
            return
        }
        val guid = seriesGuidOf(code)
        // A code without a series GUID is taken as a typed series number.
        if (guid == null) {
            addPackNumber(code)
            return
        }
        // Marked pending before the request, so further scans are held until resetPackState clears
        // it.
        packRequestPending = true
        apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), guid, "")
            .enqueue(ResolvePackSeriesByGuidCallback(this, pb))
    }

    /** A series number typed or scanned into the box: the series is found or created (POST series). */
    fun addPackNumber(number: String) {
        val pb = packBuffer ?: return
        // Unlike handlePackScan, a number that arrives during a look-up is refused with a message
        // instead of being held.
        if (packRequestPending) {
            showToast(getString(R.string.receipt_pack_wait_resolve))
            return
        }
        packRequestPending = true
        // The new series gets the box's item and no expiration.
        apiClient.createService()
            .createSeries(prefs.getDecryptedPref("user_token"), CreateSeriesRequest(pb.nomenclatureGuid, number, ""))
            .enqueue(AddPackNumberManualCallback(this, number))
    }

    fun addSeriesToPack(seriesGuid: String, number: String, expiration: String, productionDate: String) {
        val pb = packBuffer ?: return
        // Opens the box dialog when a series arrives while it is closed.
        if (!packDialogOpen) showPackDialog()
        // Compared in lower case, so GUIDs that differ only in case count as the same series.
        if (seriesGuid.lowercase(Locale.ROOT) in seenSeriesNames) {
            showToast(getString(R.string.receipt_pack_series_packed, number.ifEmpty { expiration }))
            // The rejection also clears packRequestPending and enables the create button again.
            resetPackState()
            return
        }
        val onQty = AddSeriesToPackLambda(this, seriesGuid, number, expiration, productionDate)
        // The first line of the box's item decides how the series is counted.
        val line = receiptLines.firstOrNull { PackBufferUtils.matchesNomenclature(pb, it.dto.nomenclatureGuid, it.dto.characteristicGuid) }
        // Series with a quantity ask it; a series number is one unit.
        if (line?.dto?.seriesInstance == false) {
            // Both the default and the maximum are what is left of the plan, never below zero; a
            // plan of 10 with 7 packed gives 3.
            val remaining = (pb.planQty - PackBufferUtils.totalQuantity(pb)).coerceAtLeast(0.0)
            showSeriesQtyDialog(number.ifEmpty { expiration }, remaining, remaining, onQty)
        } else {
            // Instance series are added as one unit without a dialog.
            onQty(1.0)
            resetPackInput()
        }
    }

    fun resetPackInput() {
        packInputField?.setText("")
        packInputField?.requestFocus()
    }

    /** A rejected box scan: signal it and clear the field for the next one. */
    fun resetPackScan() {
        signalScanFeedback()
        resetPackInput()
    }

    fun resetPackState() {
        // Ends the current look-up: the pending flag is cleared, create is enabled again, feedback
        // is given and the field is cleared.
        packRequestPending = false
        packBufferDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
        resetPackScan()
    }

    fun resumeScanning() {
        packInputField?.requestFocus()
    }

    /** Handles the scan that waited for a box look-up or dialog. */
    fun flushPendingScan() {
        val code = pendingScan ?: return
        // The next held scan moves up before the replay, so processBarcode already sees the slot
        // refilled.
        pendingScan = queuedScans.removeFirstOrNull()
        processBarcode(code)
    }

    // ------------------------------------------------------------------
    // Submit
    // ------------------------------------------------------------------

    fun proceedSubmit(unresolved: ArrayList<SeriesTarget>) {
        // The state view is hidden before the confirmation dialog appears.
        binding.stateView.hide()
        submitWithSeries(unresolved)
    }

    /** Asks to post the receipt; series that could not be looked up go with their number and expiration. */
    fun submitWithSeries(unresolved: List<SeriesTarget>) {
        // Only lines with something received are posted.
        val lines = receiptLines.filter { it.received > 0.0 }
        // One line can give several items, one per series number or expiration; the list is typed
        // Any? for the dialog listener.
        val items = ArrayList<Any?>(lines.flatMap { it.toOperationItems() })
        val summary = lines.joinToString("\n", transform = ReceiptLineSummary)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.receipt_submit_confirm)
            .setMessage(if (unresolved.isEmpty()) summary else summary + "\n\n" + getString(R.string.receipt_series_unresolved, unresolved.size))
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok, DialogClickListener(this, items, DialogClickListener.MODE_RECEIPT_POST))
            .setNegativeButton(R.string.button_cancel, ReceiptItemsDialogClickListener(this, 1))
            .show()
    }

    fun submitReceipt(items: ArrayList<Any?>) {
        // Scans are blocked while the post is running.
        isLoading = true
        setLoading(binding.submitButton, true)
        // filterIsInstance keeps only the OperationItem entries of the list.
        apiClient.createService().postReceipt(
            prefs.getDecryptedPref("user_token"),
            ReceiptRequest(orderGuid, items.filterIsInstance<OperationItem>(), prefs.warehouseGuid, prefs.userGuid),
        ).enqueue(ReceiptItemsDoSubmit(this))
    }

    fun enableSubmitButton() {
        // Both flags are reset, so scans and another submit are possible again.
        submitting = false
        isLoading = false
        binding.submitButton.isEnabled = true
    }

    // ------------------------------------------------------------------
    // Lines
    // ------------------------------------------------------------------

    /** One planned expiration of an expiration line, or the quantity received of it. */
    data class ExpirationEntry(val seriesExpiration: String, val quantity: Double, val seriesGuid: String = "")

    /** The entered data of a line as the cache keeps it. */
    data class CachedLine(
        val nomenclatureGuid: String,
        val characteristicGuid: String,
        val received: Double,
        val seriesGuid: String,
        val seriesNumber: String,
        val seriesExpiration: String,
        val barcode: String,
        val seriesNumbers: List<String>,
        val expirationEntries: List<ExpirationEntry>,
        val seriesQtys: List<Double>,
        val seriesGuids: List<String>,
    )

    /** A series still without a GUID at submit: kind 0 is series number [index], 1 expiration entry [index], 2 the line's series. */
    class SeriesTarget(
        val line: ReceiptLine,
        val kind: Int,
        val index: Int,
        val nomenclatureGuid: String,
        val number: String,
        val expiration: String,
    )

    /** A box label to print, saved so that it is printed even after a restart. */
    data class PendingPackPrint(
        @SerializedName("box_guid") val boxGuid: String = "",
        @SerializedName("box_code") val boxCode: String = "",
        @SerializedName("nomenclature_name") val nomenclatureName: String = "",
        @SerializedName("quantity_total") val quantityTotal: Double = 0.0,
    )

    /**
     * One line of the order. Series-number items keep their numbers with quantities and GUIDs;
     * expiration items (expiration required, no number) keep one entry per expiration against the
     * planned ones; other series items have one line per series.
     */
    class ReceiptLine(
        val dto: PurchaseOrderItemDto,
        var received: Double,
        var seriesGuid: String,
        var seriesNumber: String,
        var seriesExpiration: String,
        var barcode: String,
    ) {
        /**
         * These are parallel lists: index i in seriesNumbers, seriesQtys and seriesGuids describes
         * the same series. seriesGuids may be shorter and is padded by setSeriesGuidIdAt.
         */
        val seriesNumbers = ArrayList<String>()
        val seriesQtys = ArrayList<Double>()
        val seriesGuids = ArrayList<String>()
        /**
         * The quantity received per expiration; the line's received is their sum.
         */
        val expirationEntries = ArrayList<ExpirationEntry>()
        /**
         * The server rows of the planned series, filled by buildConsolidated for expiration lines
         * only.
         */
        val plannedExpirations = ArrayList<PurchaseOrderItemDto>()

        /**
         * This is the same test buildConsolidated uses when it merges rows into one line.
         */
        val isExpirationMode: Boolean
            get() = dto.series && dto.seriesExpirationRequired && !dto.seriesNumberRequired

        val displayName: String
            get() = if (dto.characteristic.isEmpty()) dto.nomenclatureName else "${dto.nomenclatureName} [${dto.characteristic}]"

        /**
         * The number and expiration are joined with " · "; with neither set, the display name is
         * used.
         */
        val seriesLabel: String
            get() = listOf(seriesNumber, seriesExpiration).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { displayName }

        /**
         * Any single series field or list counts; planned expirations alone do not.
         */
        fun hasSeriesData() = seriesGuid.isNotEmpty() || seriesNumber.isNotEmpty() || seriesExpiration.isNotEmpty() ||
            seriesNumbers.isNotEmpty() || expirationEntries.isNotEmpty()

        fun entryFor(expiration: String) = expirationEntries.firstOrNull { it.seriesExpiration == expiration }

        /** The planned series of an expiration (or, for one without expiration, of its number). */
        fun plannedFor(label: String) = plannedExpirations.firstOrNull { it.seriesExpiration.ifEmpty { it.seriesNumber } == label }

        /**
         * Sums every planned row with that label; rows of 3 and 2 give 5.
         */
        fun planQtyFor(label: String) = plannedExpirations.filter { it.seriesExpiration.ifEmpty { it.seriesNumber } == label }.sumOf { it.quantity }

        fun seriesReceived() = seriesQtys.sum()

        /**
         * Empty when the GUID list is shorter than the list of numbers.
         */
        fun seriesGuidIdAt(index: Int) = seriesGuids.getOrNull(index).orEmpty()

        fun setSeriesGuidIdAt(index: Int, guid: String) {
            if (index < 0) return
            // Pads with empty strings up to index. For example, index 3 on an empty list gives
            // three blanks followed by the GUID.
            while (seriesGuids.size <= index) seriesGuids.add("")
            seriesGuids[index] = guid.trim()
        }

        /**
         * All three lists are replaced together, so no slot from before remains.
         */
        fun replaceSeriesSlots(numbers: List<String>, qtys: List<Double>, guids: List<String>) {
            seriesNumbers.clear()
            seriesNumbers.addAll(numbers)
            seriesQtys.clear()
            seriesQtys.addAll(qtys)
            seriesGuids.clear()
            seriesGuids.addAll(guids)
        }

        /** What the line sends with the receipt: one item per series number, per expiration, or the line itself. */
        fun toOperationItems(): List<OperationItem> = when {
            // Number items send one item per slot; a missing quantity counts as 1, and the line's
            // single expiration goes with every number.
            dto.seriesNumberRequired && seriesNumbers.isNotEmpty() -> seriesNumbers.indices.map { i ->
                OperationItem(dto.nomenclatureGuid, dto.characteristicGuid, seriesQtys.getOrElse(i) { 1.0 }, seriesGuidIdAt(i),
                    seriesNumbers[i], seriesExpiration, barcode = barcode)
            }
            // Entries with zero quantity are left out; an entry without a GUID takes the planned
            // series of its expiration, if there is one.
            expirationEntries.isNotEmpty() -> expirationEntries.filter { it.quantity > 0.0 }.map { e ->
                OperationItem(dto.nomenclatureGuid, dto.characteristicGuid, e.quantity,
                    e.seriesGuid.ifEmpty { plannedFor(e.seriesExpiration)?.seriesGuid.orEmpty() }, "", e.seriesExpiration, barcode = barcode)
            }
            else -> listOf(OperationItem(dto.nomenclatureGuid, dto.characteristicGuid, received, seriesGuid, seriesNumber, seriesExpiration, barcode = barcode))
        }

        companion object {
            /** 5.0 as "5", 2.5 as "2.5", without float residue. */
            fun formatQty(value: Double): String =
                if (value == Math.floor(value) && !value.isInfinite()) value.toLong().toString()
                else String.format(Locale.US, "%.3f", value).trimEnd('0').trimEnd('.')

            /**
             * The server sends one row per item, or per planned series. The rows of an expiration
             * item make one line with the planned series under it; other rows make a line each.
             */
            fun buildConsolidated(items: List<PurchaseOrderItemDto>): List<ReceiptLine> {
                val lines = ArrayList<ReceiptLine>()
                // groupBy keeps the order in which each key first appears, so the lines follow the
                // server's order.
                for (rows in items.groupBy { it.nomenclatureGuid + "|" + it.characteristicGuid }.values) {
                    val first = rows[0]
                    // Only the first row's flags decide the kind of the whole group.
                    if (first.series && first.seriesExpirationRequired && !first.seriesNumberRequired) {
                        // The merged line orders the sum of all rows, so rows of 3 and 2 give 5,
                        // and its own series fields are cleared.
                        val line = ReceiptLine(first.copy(quantity = rows.sumOf { it.quantity }, seriesGuid = "", seriesNumber = "", seriesExpiration = ""),
                            0.0, "", "", "", "")
                        // Rows with no series field at all carry only quantity and are not listed
                        // as planned series.
                        line.plannedExpirations.addAll(rows.filter { it.seriesGuid.isNotEmpty() || it.seriesNumber.isNotEmpty() || it.seriesExpiration.isNotEmpty() })
                        lines.add(line)
                    } else {
                        // Every other group keeps one line per row, each with the series of its
                        // row.
                        rows.forEach { lines.add(ReceiptLine(it, 0.0, it.seriesGuid, it.seriesNumber, it.seriesExpiration, "")) }
                    }
                }
                return lines
            }
        }
    }

    /** The rows of the lines: the name prints a label or asks the series, the quantities open the quantity entry. */
    class ReceiptLineAdapter(
        private val activity: ReceiptItemsActivity,
        private val onNameClick: (ReceiptLine) -> Unit,
        private val onQtyClick: (ReceiptLine) -> Unit,
    ) : BaseAdapter() {
        /**
         * refreshList assigns this list and then notifies the adapter.
         */
        var items: List<ReceiptLine> = emptyList()

        override fun getCount() = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, and every text, visibility and listener is set again
            // below, so nothing from a previous line remains.
            val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_receipt_line, parent, false)
            val line = items[position]
            val name = view.findViewById<TextView>(R.id.nameView)
            val series = view.findViewById<TextView>(R.id.seriesView)
            val qty = view.findViewById<TextView>(R.id.qtyView)
            // A bound barcode is shown on a second line under the name.
            name.text = if (line.barcode.isEmpty()) line.displayName else "${line.displayName}\n${line.barcode}"
            // The order of preference is series numbers, entered expirations, the line's own
            // series, then the planned series.
            series.text = when {
                line.seriesNumbers.isNotEmpty() -> line.seriesNumbers.joinToString(", ")
                line.expirationEntries.isNotEmpty() -> line.expirationEntries.joinToString(", ") { "${it.seriesExpiration} × ${formatQty(it.quantity)}" }
                line.hasSeriesData() -> line.seriesLabel
                else -> line.plannedExpirations.joinToString(", ") { it.seriesExpiration.ifEmpty { it.seriesNumber } }
            }
            // Hidden when empty, so rows without series take no extra space.
            series.visibility = if (series.text.isEmpty()) View.GONE else View.VISIBLE
            qty.text = "${formatQty(line.received)} / ${formatQty(line.dto.quantity)}"
            // The margin is 0.001. With 5 ordered, 5.01 shows the error color, 5 shows success, 2
            // shows warning and 0 shows the muted color.
            val color = when {
                line.received > line.dto.quantity + 0.001 -> R.color.tsd_error
                line.received + 0.001 >= line.dto.quantity -> R.color.status_success
                line.received > 0.0 -> R.color.status_warning
                else -> R.color.tsd_text_muted
            }
            qty.setTextColor(ContextCompat.getColor(activity, color))
            name.setOnClickListener(ReceiptLineClickListener2(this, line, 0))
            series.setOnClickListener(ReceiptLineClickListener2(this, line, 1))
            qty.setOnClickListener(ReceiptLineClickListener2(this, line, 2))
            return view
        }

        private fun formatQty(value: Double) = ReceiptLine.formatQty(value)

        companion object {
            // Static entry points that forward a row's line to the adapter's name or quantity
            // handler.
            @JvmStatic
            fun onNameClickFromRow(adapter: ReceiptLineAdapter, line: ReceiptLine, view: View?) = adapter.onNameClick(line)

            @JvmStatic
            fun onQtyClickFromRow(adapter: ReceiptLineAdapter, line: ReceiptLine, view: View?) = adapter.onQtyClick(line)

            @JvmStatic
            fun onQtyClickFromRowSecond(adapter: ReceiptLineAdapter, line: ReceiptLine, view: View?) = adapter.onQtyClick(line)
        }
    }

    companion object {
        /**
         * Each of these preference keys holds a JSON object keyed by order GUID.
         */
        const val ITEMS_CACHE = "receipt_items_cache"
        const val LINES_CACHE = "receipt_lines_cache"
        const val PACK_CACHE = "receipt_pack_cache"
        /**
         * Two, two and four digits separated by dots, matched against the whole trimmed label.
         */
        private val DATE = Regex("\\d{2}\\.\\d{2}\\.\\d{4}")

        /** Forgets the cached items and entered data of the activity's order, once it is posted. */
        @JvmStatic
        fun clearItemsCache(activity: ReceiptItemsActivity) {
            // Only the items cache and the entered-data cache are cleared; the box cache keeps its
            // entry.
            for (key in listOf(ITEMS_CACHE, LINES_CACHE)) {
                val root = activity.cacheRoot(key)
                root.remove(activity.orderGuid)
                activity.prefs.prefs.edit().putString(key, root.toString()).apply()
            }
        }

        /** What is left to receive on a line, or null when nothing is. */
        @JvmStatic
        fun remainingQty(line: ReceiptLine): Double? = (line.dto.quantity - line.received).takeIf { it > 0.001 }
    }
}
