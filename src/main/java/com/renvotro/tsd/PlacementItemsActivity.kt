/*
 * Runs the placement screen for one order: it lists the order's lines with planned and placed
 * quantities and raises the placed count as goods, series, boxes or packs are scanned. Scans enter
 * through processBarcode, which picks a line by nomenclature and series GUIDs and hands it to
 * placeLine. placeLine copies the current cell onto the line, adds one unit, refreshes the
 * filtered list and caches all lines locally. It posts a line to the server once that line reaches
 * its quantity. loadOrder restores cached lines and order data first, then requests the order;
 * applyOrder rebuilds the lines and keeps local progress. The loading, submitting and
 * awaitingSeries flags decide which scans are acted on, and submitAll sends the final request only
 * when every line matches its quantity.
 */
package com.renvotro.tsd

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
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
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.PickingItemDto
import com.renvotro.tsd.net.PickingOrderDto
import com.renvotro.tsd.net.PickingRequest
import com.renvotro.tsd.scan.BaseScanActivity2
import app.scan.input.PackIdParser
import databinding.ActivityPlacementItemsBinding
import app.prefs.TsdPrefs
import app.printer2.TsplBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import kotlin.math.max

class PlacementItemsActivity : BaseScanActivity2() {

    lateinit var binding: ActivityPlacementItemsBinding
    lateinit var prefs: TsdPrefs
    lateinit var apiClient: ApiClient
    lateinit var adapter: PlacementLineAdapter

    /**
     * Comes from the "order_guid" intent extra, or is empty if that extra is missing. It goes into
     * every request and forms the "placement_lines_" cache key, so one cache object can hold
     * several orders.
     */
    var orderGuid = ""
    /**
     * Backing list for all lines. The adapter shows only what replace() gives it, so any change
     * here must be followed by refreshFilteredList() to appear on screen.
     */
    val lines = ArrayList<PlacementLine>()

    /**
     * While true, processBarcode drops ordinary scans after its series handling, and submitAll,
     * handlePackIdScanned and submitPackPlacement return early.
     */
    @JvmField var loading = false
    /**
     * Stops submitAll from sending twice. It stays true until resetSubmitting runs.
     */
    private var submitting = false
    /**
     * Set when placeLine opens the series dialog. While it is true, every non-pack scan is treated
     * as series input, and this check comes before the loading check.
     */
    var awaitingSeries = false
    var seriesDialog: AlertDialog? = null
    var seriesInput: EditText? = null
    /**
     * Line that the open series dialog belongs to; processBarcode resolves scanned series codes
     * against it.
     */
    var pendingSeriesLine: PlacementLine? = null

    // Ячейка размещения (если addressMode != "none")
    var cellScanRequired = true
    /**
     * Last scanned box code, stored as is even when it is not a known cell GUID. applyCellToLine
     * copies it onto a line only when cellScanRequired is true and this value is not empty.
     */
    var cellGuid = ""
    var cellName = ""

    // Паковочный лист: упаковки, прогруженные по PKG-ID, ждут скана ящика размещения
    val packItems = ArrayList<Pair<PlacementLine, Double>>()
    /**
     * handlePackIdScanned compares a new pack ID against this value, and submitPackPlacement sends
     * it with the request; applyOrder clears it.
     */
    var pendingPackBox = ""

    /**
     * Wraps one order item with mutable progress. The cell fields start from the item's own cell.
     * Gson serializes the whole object, dto included, into the local cache, and loadOrder reads it
     * back from there.
     */
    class PlacementLine(
        val dto: PickingItemDto,
        var placed: Double,
        var showCell: Boolean = true,
        var seriesGuid: String = "",
        var seriesNumber: String = "",
        var seriesExpiration: String = "",
        var cellGuid: String = dto.cellGuid,
        var cellName: String = dto.cell,
        var cellChanged: Boolean = false
    ) {
        /**
         * Example: name "Bolt", characteristic "M6", cell "A-01" and series number "S1" with no
         * expiration give "Bolt [M6] / A-01 (S1)". The cell part appears only when showCell is
         * true.
         */
        val displayName: String
            get() {
                val charPart = if (dto.characteristic.isEmpty()) "" else " [${dto.characteristic}]"

                // Ячейку показываем в строке, если она назначена
                val cellPart = if (showCell && cellName.isNotEmpty()) " / $cellName" else ""

                val seriesPart = if (seriesLabel.isNotEmpty()) " ($seriesLabel)" else ""
                return "${dto.nomenclatureName}$charPart$cellPart$seriesPart"
            }

        /**
         * Joins number and expiration with " · " when both are set, uses whichever one is set
         * otherwise, and is empty when neither is set.
         */
        val seriesLabel: String
            get() {
                val num = seriesNumber
                val exp = seriesExpiration
                return when {
                    num.isNotEmpty() && exp.isNotEmpty() -> "$num · $exp"
                    num.isNotEmpty() -> num
                    exp.isNotEmpty() -> exp
                    else -> ""
                }
            }

        /**
         * Sends placed as the quantity along with the line's current cell, which may differ from
         * the order's cell; the series expiration is not included.
         */
        fun toOperationItem(): OperationItem {
            return OperationItem(
                nomenclatureGuid = dto.nomenclatureGuid,
                characteristicGuid = dto.characteristicGuid,
                quantity = placed,
                seriesGuid = seriesGuid,
                seriesNumber = seriesNumber,
                cellGuid = cellGuid
            )
        }

        companion object {
            /**
             * Drops a zero fraction for display. For example, 3.0 becomes "3" and 2.5 stays "2.5".
             */
            fun formatQty(value: Double): String {
                val i = value.toLong()
                return if (value == i.toDouble()) i.toString() else value.toString()
            }
        }
    }

    /**
     * Passes an empty list to the superclass and overrides getCount and getItem, so rows come only
     * from displayed. That list is allItems until the first replace() call.
     */
    class PlacementLineAdapter(
        context: Context,
        private val allItems: List<PlacementLine>
    ) : ArrayAdapter<PlacementLine>(context, R.layout.item_placement, ArrayList()) {

        private var displayed: List<PlacementLine> = allItems

        companion object {
            /**
             * Predicate for the "hide fully placed" toggle.
             * Lines still open to placement stay in; fully placed ones drop out
             * when hidePlaced is on. A small epsilon absorbs float rounding noise.
             */
            fun isFullyPlaced(placed: Double, quantity: Double): Boolean =
                placed + 0.001 >= quantity

            /**
             * Returns true to keep a line. With hidePlaced on, placed 5 and quantity 5 drop the
             * line, while placed 4 keeps it; with hidePlaced off, every line stays.
             */
            fun matchesPlacedFilter(line: PlacementLine, hidePlaced: Boolean): Boolean =
                !hidePlaced || !isFullyPlaced(line.placed, line.dto.quantity)
        }

        override fun getCount(): Int = displayed.size

        /**
         * Returns null for an out-of-range index instead of throwing; the click handler and
         * getView both check for null.
         */
        override fun getItem(index: Int): PlacementLine? = displayed.getOrNull(index)

        /**
         * Stores the given list reference as the display list and redraws. refreshFilteredList
         * passes a freshly filtered list each time.
         */
        fun replace(items: List<PlacementLine>) {
            displayed = items
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_placement, parent, false)
            val item = getItem(position) ?: return view
            val textView = view.findViewById<TextView>(R.id.textNomenclature)
            val card = view as MaterialCardView
            // Фиксированная ширина для колонок количества и факта (56dp)
            val widthPx = (56 * context.resources.displayMetrics.density).toInt()
            view.findViewById<TextView>(R.id.textQuantity).layoutParams.width = widthPx
            view.findViewById<TextView>(R.id.textFact).layoutParams.width = widthPx
            val name = item.dto.nomenclatureName
            val charPart = if (item.dto.characteristic.isEmpty()) "" else " [${item.dto.characteristic}]"
            val cellPart = if (item.showCell && item.cellName.isNotEmpty()) " / ${item.cellName}" else ""
            val seriesPart = item.seriesLabel

            // The cell suffix turns the menu_pick_icon colour once the line's cell differs from
            // the order's, and is green otherwise.
            val cellColor =
                if (item.cellChanged) ContextCompat.getColor(context, R.color.menu_pick_icon)
                else ContextCompat.getColor(context, R.color.green)

            val mainText = if (cellPart.isNotEmpty()) {
                val main = SpannableStringBuilder()
                main.append("$name$charPart")
                // Span bounds start after name and characteristic, so only the " / cell" suffix is
                // recoloured and shrunk to 85%.
                val cellStart = main.length
                main.append(cellPart)
                val cellEnd = cellStart + cellPart.length
                main.setSpan(ForegroundColorSpan(cellColor), cellStart, cellEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                main.setSpan(RelativeSizeSpan(0.85f), cellStart, cellEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                main
            } else {
                SpannableStringBuilder(name + charPart)
            }

            // The series part is appended after any cell span with its own colour, so cell and
            // series keep separate styling.
            textView.text = if (seriesPart.isNotEmpty()) {
                val span = SpannableStringBuilder(mainText)
                val seriesText = " ($seriesPart)"
                val start = span.length
                span.append(seriesText)
                span.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(context, R.color.series_text)),
                    start,
                    start + seriesText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                span
            } else {
                mainText
            }

            view.findViewById<TextView>(R.id.textQuantity).text = PlacementLine.formatQty(item.dto.quantity)
            view.findViewById<TextView>(R.id.textFact).text = PlacementLine.formatQty(item.placed)

            // Uses an exact comparison, unlike isFullyPlaced's 0.001 margin, and skips
            // zero-quantity lines. A line at 4.9995 of 5 is hidden by the filter but gets no check
            // mark.
            if (item.placed >= item.dto.quantity && item.dto.quantity > 0) {
                val doneText = textView.text
                val done = SpannableStringBuilder(doneText)
                done.append(" ✓")
                // Both spans cover two characters, the space and "✓", starting at the end of the
                // text before the append.
                done.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)), doneText.length, doneText.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                done.setSpan(StyleSpan(Typeface.BOLD), doneText.length, doneText.length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = done
            }
            return view
        }
    }

    /**
     * Reads the order extras, builds prefs and the API client, wires the list and buttons, and
     * then calls loadOrder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlacementItemsBinding.inflate(getLayoutInflater())
        setContentView(binding.root)

        prefs = TsdPrefs(this)
        apiClient = ApiClient(prefs)

        orderGuid = intent.getStringExtra("order_guid") ?: ""
        val orderTitle = intent.getStringExtra("order_title") ?: ""
        binding.headerTitle.text = getString(R.string.placement_title, orderTitle)

        updateHeaderViews()

        binding.submitButton.text = getString(R.string.placement_finish)
        // cellScanRequired still holds its default true at this point, so the cell hint shows
        // until applyOrder sets the real mode.
        if (cellScanRequired) {
            showInfoState("Отсканируйте ячейку")
        }

        adapter = PlacementLineAdapter(this, lines)
        binding.listView.adapter = adapter

        // The position refers to the filtered display list. indexOf maps the line back into lines
        // by identity, since PlacementLine does not override equals.
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            val clicked = adapter.getItem(position) ?: return@setOnItemClickListener
            promptQuantity(lines.indexOf(clicked))
        }

        binding.submitButton.setOnClickListener(PlacementItemsClickListener(this, 0))

        // Filter toggle: "hide fully placed". Filtering is applied in refreshFilteredList()
        // for display only.
        binding.placedToggle.visibility = View.VISIBLE
        binding.placedToggle.contentDescription = getString(R.string.placement_toggle_content_desc)
        binding.placedToggle.setOnClickListener(PlacementItemsClickListener(this, 1))

        // Must run after the adapter is set, because loadOrder calls refreshFilteredList.
        loadOrder()
    }

    /**
     * Apply the "hide fully placed" filter (from the header toggle) to the display list.
     * Display-only: the backing [lines] list and its cache key are untouched.
     */
    fun refreshFilteredList() {
        // filter builds a new list on every call, so the adapter never holds lines itself.
        val hidePlaced = binding.placedToggle.isChecked
        adapter.replace(lines.filter { PlacementLineAdapter.matchesPlacedFilter(it, hidePlaced) })
    }

    fun applyCellToLine(line: PlacementLine) {
        // Текущая отсканированная ячейка переносится в позицию; смена ячейки помечается.
        if (!cellScanRequired || cellGuid.isEmpty()) return
        // Example: a line on cell "X" scanned while cell "Y" is current gets flagged. Nothing here
        // clears the flag once it is set.
        if (line.cellGuid != cellGuid) {
            line.cellChanged = true
        }
        line.cellGuid = cellGuid
        line.cellName = cellName
        line.showCell = true
    }

    /**
     * Checks run in this order: admin card, pack ID, series input while awaitingSeries, the
     * loading gate, central dispatch, then box, series, nomenclature, and raw barcode lookup.
     */
    override fun processBarcode(barcode: String) {
        // Admin cards go straight to the central dispatch.
        if (barcode.trim().startsWith("admin:")) { sendBarcode(barcode); return }
        // Pack scans skip both the awaitingSeries and loading checks here; handlePackIdScanned
        // applies its own loading check.
        if (PackIdParser.hasPackPrefix(barcode)) {
            handlePackIdScanned(PackIdParser.parsePackId(barcode))
            return
        }
        // Judging by its use below, the result is null or a pair of nomenclature GUID (first) and
        // series code (second).
        val nomenclature = TsplBuilder.parseNomenclatureBarcode(barcode)
        Log.i("WHS_Placement", "scan: raw=[$barcode] nomParsed=$nomenclature lines=${lines.size} cell=${cellGuid.take(8)}")
        // While the series dialog is open, a "series:" code or a parsed non-empty series is
        // resolved against pendingSeriesLine. Any other text is typed into the dialog's input.
        if (awaitingSeries) {
            val seriaCode =
                if (barcode.startsWith("series:")) barcode.removePrefix("series:") else nomenclature?.second
            if (barcode.startsWith("series:") || (seriaCode != null && seriaCode.isNotEmpty())) {
                val line = pendingSeriesLine
                if (line != null) {
                    // By this branch's condition, seriaCode is non-null whenever the prefix is
                    // absent.
                    val code = if (barcode.startsWith("series:")) barcode.removePrefix("series:") else seriaCode!!
                    resolveSeries(line, code)
                }
            } else {
                seriesInput?.setText(barcode)
            }
            return
        }

        // Ordinary scans are dropped while a request is pending.
        if (loading) return

        // Центральный dispatch обрабатывает служебные карты; если карта обработана — выходим.
        if (sendBarcode(barcode)) return

        when {
            // Скан ящика: выбираем ячейку размещения; ожидающие упаковки размещаются в неё.
            barcode.startsWith("box:") -> {
                val scannedBox = barcode.removePrefix("box:")
                if (scannedBox.isEmpty()) return
                // The display name is looked up by cell GUID in cellNames; otherwise the scanned
                // text itself is used.
                val name = cellNames[scannedBox]
                    ?: cellNames.entries.firstOrNull { it.value == scannedBox }?.value
                    ?: scannedBox
                cellGuid = scannedBox
                cellName = name
                binding.cellLabel.text = cellName
                binding.cellLabel.visibility = View.VISIBLE
                // Pack items already waiting are posted straight to the new cell.
                if (packItems.isNotEmpty()) {
                    submitPackPlacement()
                } else {
                    showInfoState("Отсканируйте товар")
                }
            }
            // Штрихкод серии: series:CODE или разобранная пара с непустой серией.
            barcode.startsWith("series:") || (nomenclature != null && nomenclature.second.isNotEmpty()) -> {
                val seriaGuid = if (barcode.startsWith("series:")) barcode.removePrefix("series:") else nomenclature!!.second
                if (seriaGuid.isEmpty()) return
                val uidnom = nomenclature?.first ?: ""
                // Search order: a line with this series and nomenclature, then any line with this
                // series, then a line of this nomenclature with no series yet. Example: "nom1"
                // with series "s9" falls back to an unseried "nom1" line, which then takes "s9".
                val line = if (uidnom.isNotEmpty()) {
                    lines.find { guidsMatch(it.seriesGuid, seriaGuid) && guidsMatch(it.dto.nomenclatureGuid, uidnom) }
                } else null
                val fallback = line ?: lines.find { guidsMatch(it.seriesGuid, seriaGuid) }
                ?: (if (uidnom.isNotEmpty()) lines.find { guidsMatch(it.dto.nomenclatureGuid, uidnom) && it.seriesGuid.isEmpty() } else null)
                if (fallback != null) {
                    if (fallback.seriesGuid.isEmpty()) fallback.seriesGuid = seriaGuid
                    placeLine(fallback)
                } else {
                    Log.w("WHS_Placement", "pair NOT FOUND: uidnom=$uidnom uidseria=$seriaGuid; table series=${lines.map { it.seriesGuid }.joinToString(",")}")
                    // No local line matches, so the server is asked about the series with an empty
                    // nomenclature. The callback receives the parsed GUIDs and the raw barcode.
                    if (barcode.startsWith("series:") || uidnom.isNotEmpty()) {
                        setLoading(true)
                        // Спрашиваем сервер про серию и её номенклатуру.
                        val token = prefs.getDecryptedPref("user_token")
                        apiClient.createService().getSeries(token, seriaGuid, "").enqueue(OnBarcodeSeriesCallback(this, uidnom, barcode, seriaGuid))
                    } else if (barcode.startsWith("series:")) {
                        resolveSeriesByGuid(seriaGuid)
                    }
                }
            }
            // Штрихкод номенклатуры без серии: ищем строку по номенклатуре
            nomenclature != null && nomenclature.second.isEmpty() -> {
                // Takes the first line of that nomenclature without checking characteristic or
                // series. If none exists, the item is looked up on the server by GUID with an
                // empty series code.
                val uidnom = nomenclature.first
                val line = lines.find { guidsMatch(it.dto.nomenclatureGuid, uidnom) }
                if (line != null) {
                    placeLine(line)
                } else {
                    resolveNomenclatureByGuid(uidnom, "")
                }
            }
            else -> {
                // Any other barcode is treated as an item barcode and looked up on the server.
                setLoading(true)
                val token = prefs.getDecryptedPref("user_token")
                apiClient.createService().getNomenclature(token, barcode).enqueue(OnBarcodeNomenclatureCallback(this, barcode))
            }
        }
    }

    /**
     * Places one unit of a looked-up item. When a series code is given, it also binds that series
     * to a line that has none.
     */
    fun handleNomenclatureScan(item: NomenclatureDto, seriesCode: String) {
        Log.i("WHS_Placement", "onNomenclatureScanned: ${item.nomenclatureName} guid=${item.nomenclatureGuid} char=${item.characteristicGuid} series=${item.series} seriesCode=$seriesCode")
        val scannedChar = item.characteristicGuid
        val line: PlacementLine? =
            if (seriesCode.isNotEmpty()) {
                // Сначала строка с этой же серией, затем строка без назначенной серии
                // (по возможности той же характеристики), и только потом любая по номенклатуре.
                lines.find { nomenclatureMatches(item, it) && guidsMatch(it.seriesGuid, seriesCode) }
                    ?: lines.find { guidsMatch(it.seriesGuid, seriesCode) }
                    ?: lines.find { nomenclatureMatches(item, it) && characteristicMatches(it, scannedChar) && it.seriesGuid.isEmpty() }
                    ?: lines.find { nomenclatureMatches(item, it) && characteristicMatches(it, scannedChar) }
                    ?: lines.find { nomenclatureMatches(item, it) }
            } else {
                // Without a series, a line whose characteristic matches is preferred. An empty
                // characteristic on either side counts as a match.
                lines.find { nomenclatureMatches(item, it) && characteristicMatches(it, scannedChar) }
                    ?: lines.find { nomenclatureMatches(item, it) }
            }
        if (line == null) {
            Log.w("WHS_Placement", "  line NOT FOUND for ${item.nomenclatureName}")
            showToast(getString(R.string.placement_not_found, item.nomenclatureName))
            return
        }
        // A line already bound to another series keeps it, even when only the nomenclature
        // fallback picked that line.
        if (seriesCode.isNotEmpty() && line.seriesGuid.isEmpty()) {
            line.seriesGuid = seriesCode
        }
        placeLine(line)
    }

    fun placeLine(line: PlacementLine) {
        Log.i("WHS_Placement", "  place line: ${line.dto.nomenclatureName} placed=${line.placed} qty=${line.dto.quantity} series=${line.seriesGuid} cellGuid=${line.cellGuid}")
        // A full line is not incremented; the user gets a toast and the hint.
        if (line.placed >= line.dto.quantity) {
            showToast("${line.displayName} — уже размещено ${PlacementLine.formatQty(line.placed)} из ${PlacementLine.formatQty(line.dto.quantity)}")
            if (cellScanRequired) {
                showInfoState("Отсканируйте товар")
            }
            return
        }
        // The cell is applied before the increment, so the cached and posted line carries the
        // current cell.
        applyCellToLine(line)
        // Each scan adds exactly one unit; larger amounts go through promptQuantity.
        line.placed += 1.0
        refreshFilteredList()
        binding.listView.invalidateViews()
        updateTotals()
        showInfoState("${line.dto.nomenclatureName}: ${PlacementLine.formatQty(line.placed)} / ${PlacementLine.formatQty(line.dto.quantity)}")
        // Локальный кеш после каждого скана, сервер — только при завершении линии
        saveLines()
        // The line is posted to the server when this scan brings it to its quantity, not on every
        // scan.
        if (line.placed >= line.dto.quantity) {
            saveLineProgress(line)
        }

        // Серийный товар без отсканированной серии — спрашиваем серию
        if (line.dto.series && line.seriesGuid.isEmpty()) {
            // Opens a series prompt and sets awaitingSeries and pendingSeriesLine, so the next
            // scans are routed to resolveSeries.
            val input = EditText(this)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.requestFocus()
            awaitingSeries = true
            pendingSeriesLine = line
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(line.dto.nomenclatureName)
                .setMessage("Отсканируйте серию")
                .setView(input)
                .setPositiveButton(android.R.string.ok, PlacementInputListener(input, this, line))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(DismissResetListener(this, 4))
                .create()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // Passes the dialog's key events to the activity's dispatchKeyEvent while the dialog
            // has focus.
            dialog.setOnKeyListener { _, _, event -> dispatchKeyEvent(event) }
            dialog.show()
            seriesDialog = dialog
            seriesInput = input
        } else if (line.dto.series) {
            // Серия уже привязана: ввод количества зависит от вида учёта серии и настройки
            val index = lines.indexOf(line)
            if (index >= 0) {
                val seriesInstance = line.dto.seriesInstance
                val seriesNumberRequired = line.dto.seriesNumberRequired
                val quantityInput = prefs.isAskQtyAfterScan
                // With no series instance flag, the prompt shows only when no number is required
                // and the setting is on. With true it never shows; with false it follows the
                // setting. Example: null, number not required, setting on gives a prompt.
                val prompt = when (seriesInstance) {
                    null -> !seriesNumberRequired && quantityInput
                    true -> false
                    false -> quantityInput
                }
                if (prompt) {
                    promptQuantity(index)
                }
            }
        } else if (!line.dto.seriesNumberRequired) {
            // Без серии: при включённом вводе количества открываем диалог
            if (prefs.isAskQtyAfterScan) {
                val index = lines.indexOf(line)
                if (index >= 0) {
                    // The call is posted to the list view's message queue with the line index, so
                    // it runs after the current scan handling finishes.
                    binding.listView.post(DeferredActivityCall(this, index, 1))
                }
            }
        }

        // После размещения товара — ожидаем следующий товар
        if (cellScanRequired) {
            showInfoState("Отсканируйте товар")
        }

        // Auto-submits only when quantity prompting is off, this line has no series, and every
        // line has placed at least its quantity.
        if (!prefs.isAskQtyAfterScan && !line.dto.series && lines.all { it.placed >= it.dto.quantity }) {
            submitAll()
        }
    }

    /**
     * index points into lines, not the filtered list; an out-of-range index does nothing.
     */
    fun promptQuantity(index: Int) {
        val line = lines.getOrNull(index) ?: return
        // Подсказываем цифровую клавиатуру явно.
        val input = EditText(this).apply {
            // The field starts with the current placed amount and the cursor at its end.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(PlacementLine.formatQty(line.placed))
            setSelection(text.length)
            requestFocus()
        }
        val dlg = MaterialAlertDialogBuilder(this)
            .setTitle(line.displayName)
            .setMessage("Количество в документе: " + PlacementLine.formatQty(line.dto.quantity))
            .setView(input)
            .setPositiveButton(android.R.string.ok, PlacementInputListener(input, line, this))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dlg.show()
    }

    /**
     * Totals use the raw Double text, for example "Order  (3.0 / 5.0)". This replaces the header
     * that applyOrder sets just before calling it.
     */
    fun updateTotals() {
        var totalFact = 0.0
        for (line in lines) {
            totalFact += line.placed
        }
        var totalQty = 0.0
        for (line in lines) {
            totalQty += line.dto.quantity
        }
        val titleText = (intent.getStringExtra("order_title") ?: "") + "  (" + totalFact + " / " + totalQty + ")"
        binding.headerTitle.text = titleText
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun submitAll() {
        if (loading || submitting) return

        val list = ArrayList<OperationItem>()
        for (line in lines) {
            // Lines with nothing placed are left out of the payload.
            if (line.placed <= 0) continue
            list.add(line.toOperationItem())
        }

        if (list.isEmpty()) {
            showToast(getString(R.string.scan_empty))
            return
        }

        // Все строки должны быть полностью размещены, иначе не завершаем.
        for (line in lines) {
            if (kotlin.math.abs(line.placed - line.dto.quantity) > 0.001) {
                showErrorState("Разместите все позиции")
                showToast("Разместите все позиции")
                return
            }
        }

        // The button stays disabled until resetSubmitting runs.
        submitting = true
        binding.submitButton.isEnabled = false
        setButtonLoading(binding.submitButton, true)

        val token = prefs.getDecryptedPref("user_token")
        // The third argument marks this request as final, unlike saveLineProgress and
        // submitPackPlacement.
        apiClient.createService().postPlacement(token, PickingRequest(orderGuid, list, true)).enqueue(DoSubmitCallback(this))
    }

    fun resetSubmitting() {
        submitting = false
        binding.submitButton.isEnabled = true
    }

    /**
     * Intermediate save with final = false. Success is silent, as the local cache already holds
     * the progress; a failure shows the error state.
     */
    fun saveLineProgress(line: PlacementLine) {
        // Only this one line is sent.
        val items = listOf(line.toOperationItem())
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService().postPlacement(token, PickingRequest(orderGuid, items, false))
            .enqueue(SaveLineProgressCallback(this))
    }

    fun saveLines() {
        // The cache is one JSON object holding several orders. If it cannot be parsed, a new
        // object replaces it and other orders' entries are lost.
        val cached = try {
            apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
        try {
            val root = cached ?: JsonObject()
            // Serializes every line with its dto, which is the shape that loadOrder reads back.
            root.add("placement_lines_" + orderGuid, apiClient.gson.toJsonTree(lines))
            prefs.scannedLinesCache = root.toString()
        } catch (_: Exception) {
            // Ignore cache errors
        }
    }

    fun clearLinesCache() {
        val cached = try {
            apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
        try {
            val root = cached ?: JsonObject()
            // Removes only this order's entry and keeps the others.
            root.remove("placement_lines_" + orderGuid)
            prefs.scannedLinesCache = root.toString()
        } catch (_: Exception) {
            // Ignore cache errors
        }
    }

    fun loadOrder() {
        // 1. Восстанавливаем строки из кэша
        try {
            val root = try {
                apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
            } catch (e: Exception) {
                null
            }
            val cachedEl = root?.getAsJsonArray("placement_lines_" + this.orderGuid)
            if (cachedEl != null) {
                // Lines are rebuilt from the cached JSON with Gson.
                val arr = apiClient.gson.fromJson(cachedEl, Array<PlacementLine>::class.java)
                if (arr != null && arr.isNotEmpty()) {
                    // Keyed by nomenclature and characteristic only; for cached lines sharing a
                    // key, the last one wins.
                    val index = LinkedHashMap<String, PlacementLine>()
                    for (cl in arr) {
                        index[cl.dto.nomenclatureGuid + "|" + cl.dto.characteristicGuid] = cl
                    }
                    // When called from onCreate, lines is still empty, so this loop does nothing
                    // and the cached lines are added as they are below.
                    for (line in lines) {
                        val found = index[line.dto.nomenclatureGuid + "|" + line.dto.characteristicGuid]
                        if (found != null) {
                            // Restored progress only ever raises placed.
                            if (found.placed > line.placed) line.placed = found.placed
                            if (found.seriesGuid.length > 0) {
                                line.seriesGuid = found.seriesGuid
                                line.seriesNumber = found.seriesNumber
                                line.seriesExpiration = found.seriesExpiration
                            }
                            if (found.cellGuid.length > 0) {
                                line.cellGuid = found.cellGuid
                                line.cellName = found.cellName
                                line.cellChanged = found.cellChanged
                            }
                        }
                    }
                    if (lines.isEmpty()) lines.addAll(arr)
                    refreshFilteredList()
                }
            }
        } catch (_: Exception) {}

        // 1b. Восстанавливаем данные заказа из кэша; ответ сервера (ниже) их перезапишет.
        val cached = try {
            // Order data comes from a separate prefs JSON object keyed by order GUID.
            val root = apiClient.gson.fromJson(prefs.prefs.getString("placement_order_cache", "{}") ?: "", JsonObject::class.java)
            val element = root?.get(orderGuid)
            if (element != null) apiClient.gson.fromJson(element, PickingOrderDto::class.java) else null
        } catch (_: Exception) {
            null
        }
        if (cached != null) {
            // Applying the cached order rebuilds lines with the cached progress already in place.
            applyOrder(cached)
        }

        // 2. Запрашиваем актуальный заказ с сервера
        setLoading(true)
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService().getPlacementOrder(token, orderGuid).enqueue(LoadOrderCallback(this))
    }

    /** Карта кодов ячеек → названий для отображения при скане. */
    private val cellNames = LinkedHashMap<String, String>()

    /**
     * Применяет данные заказа к экрану строк размещения: шапку, режим ячеек,
     * справочник ячеек и саму таблицу (с объединением строк по номенклатуре/характеристике/серии).
     */
    fun applyOrder(dto: PickingOrderDto) {
        // Прежние прогруженные упаковки не переносятся.
        packItems.clear()
        pendingPackBox = ""
        binding.headerTitle.text = getString(R.string.placement_title, dto.orderNumber)
        // Any mode other than "none" requires a cell scan and shows cells on the lines.
        cellScanRequired = dto.addressMode != "none"
        cellNames.clear()
        for (cell in dto.cells) {
            cellNames[cell.cellGuid] = cell.cellName
        }
        // The merge key here includes the order item's seriesGuid, unlike the cache restore. A
        // series set locally on a line does not change its key.
        val existingByKey = LinkedHashMap<String, PlacementLine>()
        for (line in lines) {
            existingByKey[line.dto.nomenclatureGuid + "|" + line.dto.characteristicGuid + "|" + line.dto.seriesGuid] = line
        }
        // The list is rebuilt from the order's items, so local lines with no matching item are
        // dropped.
        lines.clear()
        val newLines = ArrayList<PlacementLine>()
        for (item in dto.items) {
            val key = item.nomenclatureGuid + "|" + item.characteristicGuid + "|" + item.seriesGuid
            val existing = existingByKey[key]
            // Keeps the larger of server and local counts. Example: server 2, local 3 gives 3.
            val placedQty = max(item.quantityPicked, existing?.placed ?: 0.0)
            // A non-empty local cell and series win over the order's values.
            val cellGuid = existing?.cellGuid?.takeIf { it.isNotEmpty() } ?: item.cellGuid
            val resolvedCellName = existing?.cellName?.takeIf { it.isNotEmpty() }
                ?: cellNames[cellGuid]?.takeIf { it.isNotEmpty() }
                ?: item.cell
            val cellVisible = cellScanRequired
            val seriesGuid = existing?.seriesGuid?.takeIf { it.isNotEmpty() } ?: item.seriesGuid
            val seriesNumber = existing?.seriesNumber?.takeIf { it.isNotEmpty() } ?: item.seriesNumber
            val seriesExpiration = existing?.seriesExpiration?.takeIf { it.isNotEmpty() } ?: item.seriesExpiration
            // With no existing line, cellGuid comes from the item, so this comparison gives false.
            val cellChanged = if (existing != null) existing.cellChanged
                else cellGuid.isNotEmpty() && item.cellGuid.isNotEmpty() && cellGuid != item.cellGuid
            newLines.add(PlacementLine(item, placedQty, cellVisible, seriesGuid, seriesNumber,
                seriesExpiration, cellGuid, resolvedCellName, cellChanged))
        }
        lines.addAll(newLines)
        refreshFilteredList()
        updateTotals()
        if (cellScanRequired) {
            showInfoState("Отсканируйте ячейку")
        } else {
            showInfoState(getString(R.string.scan_hint))
        }
        // The rebuilt lines are written to the local cache.
        saveLines()
    }

    /**
     * Besides the flag, hides the state view and disables the submit button while loading.
     */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        binding.stateView.hide()
        binding.submitButton.isEnabled = !loading
    }

    /**
     * Разрезолвить серию по коду для строки: сервер вернёт найденную серию
     * (номер и срок годности).
     */
    fun resolveSeries(line: PlacementLine, seriaCode: String) {
        // Looks up the code within the line's nomenclature; the callback receives the line and the
        // code.
        setLoading(true)
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService().getSeries(token, seriaCode, line.dto.nomenclatureGuid)
            .enqueue(ResolveSeriesCallback(this, line, seriaCode))
    }

    companion object {
        // Сравнение GUID без учёта регистра, пробелов по краям и фигурных скобок; пустые не совпадают.
        fun guidsMatch(a: String, b: String): Boolean {
            // Example: "{ABC-1}" and " abc-1 " match. Empty values never match, so a line without
            // a series is never found by series.
            if (a.isEmpty() || b.isEmpty()) return false
            fun norm(s: String) = s.trim().removePrefix("{").removeSuffix("}")
            return norm(a).equals(norm(b), ignoreCase = true)
        }
    }

    // Пустая характеристика с любой стороны совпадает с любой; иначе — строгое сравнение.
    private fun characteristicMatches(line: PlacementLine, scannedCharGuid: String): Boolean =
        line.dto.characteristicGuid.isEmpty() || scannedCharGuid.isEmpty() || line.dto.characteristicGuid == scannedCharGuid

    // Сопоставление номенклатуры строки и отсканированного товара через guidsMatch.
    private fun nomenclatureMatches(item: NomenclatureDto, line: PlacementLine): Boolean =
        guidsMatch(line.dto.nomenclatureGuid, item.nomenclatureGuid)

    /**
     * Разрезолвить серию по её GUID без номенклатуры и разместить на строке
     * с этой серией.
     */
    fun resolveSeriesByGuid(seriaGuid: String) {
        // Looks up the series with an empty nomenclature; the callback receives the GUID.
        setLoading(true)
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService()
            .getSeries(token, seriaGuid, "")
            .enqueue(PlacementResolveSeriesByGuidCallback(this, seriaGuid))
    }

    fun resolveNomenclatureByGuid(nomenclatureGuid: String, seriaCode: String) {
        // The series code is passed through to the callback unchanged.
        setLoading(true)
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService().getNomenclatureByGuid(token, nomenclatureGuid)
            .enqueue(ResolveNomenclatureByGuidCallback(this, seriaCode, nomenclatureGuid))
    }

    // ===== Паковочный лист =====
    // Упаковка загружается по PKG-ID, её позиции ждут скана ящика размещения
    // (см. processBarcode → submitPackPlacement).

    private fun handlePackIdScanned(pkgId: String?) {
        if (loading) return
        // A null or empty ID from the parser gives an error toast.
        if (pkgId.isNullOrEmpty()) {
            showToast(getString(R.string.err_pack_bad_guid))
            return
        }
        // Та же упаковка уже загружена — ждём скан ячейки
        if (packItems.isNotEmpty() && pendingPackBox.equals(pkgId, ignoreCase = true)) {
            showInfoState(getString(R.string.pack_awaiting_cell))
            return
        }
        // Sets the flag directly rather than through setLoading, so the submit button keeps its
        // state and the state view shows progress.
        loading = true
        binding.stateView.showProgress(getString(R.string.loading_lookup))
        val token = prefs.getDecryptedPref("user_token")
        apiClient.createService().getPackingBox(token, pkgId).enqueue(HandlePackScanCallback(this))
    }

    /** After a failed pack scan the list takes the focus back, so the scanner's keys reach the screen. */
    fun resumeScanning() {
        binding.listView.requestFocus()
    }

    fun submitPackPlacement() {
        // Needs pack items, a scanned cell and no pending request; otherwise it does nothing.
        if (packItems.isEmpty() || cellGuid.isEmpty() || loading) return
        val items = ArrayList<OperationItem>(packItems.size)
        for ((line, quantity) in packItems) {
            // Each pack line moves to the scanned cell and is flagged as changed when its cell
            // differs.
            if (line.cellGuid != cellGuid) {
                line.cellGuid = cellGuid
                line.cellName = cellName
                line.cellChanged = true
            }
            // Raises placed to at least the pack quantity instead of adding to it. Example: placed
            // 2 with pack 5 gives 5, and placed 7 with pack 5 stays 7.
            line.placed = max(line.placed, quantity)
            items.add(line.toOperationItem())
        }
        val packBox = pendingPackBox
        loading = true
        val token = prefs.getDecryptedPref("user_token")
        // Sent as a non-final save with the pack ID as the last argument; packItems is not cleared
        // here.
        apiClient.createService().postPlacement(token, PickingRequest(orderGuid, items, false, packBox))
            .enqueue(SubmitPackPlacementCallback(this))
    }

}
