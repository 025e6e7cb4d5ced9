/*
 * Shows a warehouse stock report with four views, chosen by what is scanned: the whole warehouse,
 * one item, one series or one storage cell. processBarcode classifies each scan and resolves it on
 * the server through ApiClient. The matching load method fills items (or cellItems for a cell),
 * sets kind and headerText, and then calls refreshView. refreshView groups the balances into
 * PositionCard objects per nomenclature and characteristic, and ReportAdapter draws them. The
 * loading flag, set through setLoading around every request, drops scans that arrive while a
 * request is running.
 */
package com.renvotro.tsd

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import app.printer2.TsplBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.StockBalanceDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.AppPreferences
import widgets.ActivityStockReportBinding
import widgets.DatePickerBinding

/**
 * The report state lives in kind, selectedCell, headerText, items and cellItems; each successful
 * load rewrites them together before refreshView reads them, and a failed or empty load leaves the
 * previous view and its data as they were.
 */
class StockReportActivity : BaseScanActivity2() {
    /**
     * Selects how refreshView builds cards: CELL reads cellItems, WAREHOUSE uses
     * groupStockBalances without series rows, and ITEM and SERIES share one grouping over items
     * that adds a series breakdown.
     */
    enum class Kind {
        WAREHOUSE, ITEM, SERIES, CELL
    }

    /**
     * One position (nomenclature + characteristic) shown in the list.
     *
     * @param seriesRows breakdown by series; empty when the position has no series accounting.
     */
    internal class PositionCard(
        val name: String,
        val characteristic: String,
        val total: Double,
        val seriesRows: List<SeriesRow>,
    )

    /** One series group: its human label and the summed quantity. */
    internal class SeriesRow(val label: String, val quantity: Double)

    private lateinit var binding: ActivityStockReportBinding
    private lateinit var prefs: AppPreferences
    /**
     * Created in onCreate from prefs before loadWarehouse issues the first request; each request
     * passes the user token read from prefs at the moment it is made.
     */
    private lateinit var apiClient: ApiClient

    /**
     * True while a request is in flight; processBarcode returns at once while it is set, so a scan
     * during loading is dropped rather than queued.
     */
    @JvmField var loading = false
    /**
     * Null until the first load succeeds; refreshView and onBackPressed treat null the same as
     * WAREHOUSE, so the back button is hidden and back closes the screen.
     */
    var kind: Kind? = null
    /**
     * Set only in cell mode; the item, series and warehouse loads all reset it to null.
     */
    private var selectedCell: CellDto? = null
    /**
     * Subtitle for the current view; refreshView hides the subtitle when this is empty.
     */
    private var headerText: String = ""
    /**
     * Balances behind the warehouse, item and series views. processBarcode also slices a scanned
     * series from it before fetching. Loading a cell empties it.
     */
    val items = ArrayList<StockBalanceDto>()
    /**
     * Balances of the scanned cell, filled only in cell mode and cleared by every other load.
     */
    private val cellItems = ArrayList<CellBalanceDto>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bind the layout by hand; a missing view is reported by its resource name.
        val view = layoutInflater.inflate(R.layout.activity_stock_report, null, false)
        // missingId is moved forward before each lookup, so when a lookup returns null it still
        // holds that view's ID for the exception at the end.
        var missingId = R.id.back_button
        val backButton = ViewBindings.findChildViewById<Button>(view, R.id.back_button)
        if (backButton != null) {
            missingId = R.id.empty_hint
            val emptyHint = ViewBindings.findChildViewById<TextView>(view, R.id.empty_hint)
            if (emptyHint != null) {
                missingId = R.id.date_picker
                val datePickerView = ViewBindings.findChildViewById<View>(view, R.id.date_picker)
                if (datePickerView != null) {
                    val datePicker = DatePickerBinding.bind(datePickerView)
                    missingId = R.id.list_view
                    val listView = ViewBindings.findChildViewById<ListView>(view, R.id.list_view)
                    if (listView != null) {
                        missingId = R.id.state_view
                        val stateView = ViewBindings.findChildViewById<TsdStateView>(view, R.id.state_view)
                        if (stateView != null) {
                            missingId = R.id.title
                            val title = ViewBindings.findChildViewById<TextView>(view, R.id.title)
                            if (title != null) {
                                missingId = R.id.subtitle
                                val subtitle = ViewBindings.findChildViewById<TextView>(view, R.id.subtitle)
                                if (subtitle != null) {
                                    val layout = view as LinearLayout
                                    binding = ActivityStockReportBinding(
                                        layout, backButton, emptyHint, datePicker, listView, stateView, title, subtitle
                                    )
                                    setContentView(layout)
                                    // binding must be set before setLoading and refreshView touch
                                    // its views, and prefs and apiClient before loadWarehouse
                                    // sends its request, which is why this order is kept.
                                    prefs = AppPreferences(this)
                                    apiClient = ApiClient(prefs)
                                    binding.title.text = getString(R.string.cell_report_title)
                                    updateHeaderViews()
                                    binding.backButton.setOnClickListener(ButtonClickListener(this, 3))
                                    // Opens on the warehouse-wide view.
                                    loadWarehouse()
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null; the message names the first
        // view that was not found.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Classifies a scan in a fixed order: series code, parsed item label without series, "box:"
     * cell code, and finally a plain nomenclature barcode. The first match starts its request and
     * returns.
     */
    override fun processBarcode(barcode: String) {
        if (loading) return
        // Let the base screen consume the scan first.
        if (sendBarcode(barcode)) return

        // A series guid comes either from a "series:" barcode or from a parsed item label.
        val parsed = TsplBuilder.parseNomenclatureBarcode(barcode)
        // The "series:" prefix is tested before the parsed label, so such a barcode counts as a
        // series even if the parser accepts it too. For a parsed label, an empty second part means
        // no series and yields null here.
        val localPair: String? = when {
            barcode.startsWith("series:") -> barcode.removePrefix("series:")
            parsed != null -> parsed.second.takeIf { it.isNotEmpty() }
            else -> null
        }

        // The series itself is resolved on the server.
        if (localPair != null) {
            val seriesBarcode = localPair
            // Loading stays on across both requests below; on the cached path showSeries clears
            // it, and on the fetch path the second callback does.
            setLoading(true)
            val call = apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesBarcode, "")
            call.enqueue(object : Callback<SeriesDto?> {
                public override fun onResponse(call: Call<SeriesDto?>, response: Response<SeriesDto?>) {
                    val seriesDto = response.body()
                    // A blank seriesGuid is treated the same as no answer, and the current view is
                    // kept.
                    if (!response.isSuccessful || seriesDto == null || seriesDto.seriesGuid.isEmpty()) {
                        setLoading(false)
                        showToast(getString(R.string.stock_report_no_series))
                        return
                    }
                    // Slice the view from stock already loaded; fetch the warehouse stock only when
                    // nothing loaded belongs to the series.
                    val resolved = seriesDto
                    // Guids are compared ignoring case. items holds whatever view was loaded last,
                    // so after a cell view (which empties items) or an unrelated item view this
                    // slice is empty and the warehouse fetch runs.
                    val sliced = items.filter { it.seriesGuid.equals(resolved.seriesGuid, ignoreCase = true) }
                    if (sliced.isNotEmpty()) {
                        showSeries(resolved, sliced)
                        return
                    }
                    val allCall = apiClient.createService()
                        .getStockBalance(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid)
                    allCall.enqueue(object : Callback<List<StockBalanceDto>> {
                        public override fun onResponse(
                            call: Call<List<StockBalanceDto>>,
                            response: Response<List<StockBalanceDto>>,
                        ) {
                            setLoading(false)
                            val list = response.body()
                            if (!response.isSuccessful || list == null) {
                                handleErrorResponse(response)
                                return
                            }
                            // items is set to the full warehouse list first; showSeries then
                            // narrows it to the series group.
                            items.clear()
                            items.addAll(list)
                            val group = list.filter { it.seriesGuid.equals(resolved.seriesGuid, ignoreCase = true) }
                            // An empty group still opens the series view, which then shows the
                            // empty hint under the series header.
                            if (group.isNotEmpty()) {
                                showSeries(resolved, group)
                            } else {
                                showSeries(resolved, emptyList())
                            }
                        }

                        public override fun onFailure(call: Call<List<StockBalanceDto>>, error: Throwable) {
                            setLoading(false)
                            showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
                        }
                    })
                }

                public override fun onFailure(call: Call<SeriesDto?>, error: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
                }
            })
            return
        }

        // A parsed item label without a series: report the item's whole stock.
        if (parsed != null && parsed.second.isEmpty()) {
            loadItemStock(parsed.first, "")
            return
        }

        // A storage-cell (case) code is looked up on the server.
        if (barcode.startsWith("box:")) {
            setLoading(true)
            val call = apiClient.createService().getCell(prefs.getDecryptedPref("user_token"), barcode)
            call.enqueue(object : Callback<CellDto?> {
                public override fun onResponse(call: Call<CellDto?>, response: Response<CellDto?>) {
                    setLoading(false)
                    val dto = response.body()
                    if (!response.isSuccessful || dto == null || dto.cellGuid.isEmpty()) {
                        showToast(getString(R.string.cell_transfer_cell_not_found))
                        return
                    }
                    // A cell from another warehouse is rejected, comparing guids ignoring case;
                    // the toast names the cell's own warehouse.
                    if (!dto.warehouseGuid.equals(prefs.warehouseGuid, ignoreCase = true)) {
                        showToast(getString(R.string.cell_transfer_wrong_warehouse, dto.warehouseName))
                        return
                    }
                    // A cell without an address mode is not opened; say why instead.
                    if (dto.addressMode == "none") {
                        showToast(getString(R.string.cell_transfer_not_addressed))
                        return
                    }
                    loadCellStock(dto)
                }

                public override fun onFailure(call: Call<CellDto?>, error: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
                }
            })
            return
        }

        // Anything else is looked up as a nomenclature barcode; an unknown one gives a toast and
        // keeps the current view.
        setLoading(true)
        val nomCall = apiClient.createService()
            .getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
        nomCall.enqueue(object : Callback<NomenclatureDto?> {
            public override fun onResponse(call: Call<NomenclatureDto?>, response: Response<NomenclatureDto?>) {
                setLoading(false)
                val dto = response.body()
                if (!response.isSuccessful || dto == null || dto.nomenclatureGuid.isEmpty()) {
                    showToast(getString(R.string.stock_report_barcode_unknown))
                    return
                }
                loadItemStock(dto.nomenclatureGuid, dto.nomenclatureName)
            }

            public override fun onFailure(call: Call<NomenclatureDto?>, error: Throwable) {
                setLoading(false)
                showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
            }
        })
    }

    /** The report for a single resolved item; an empty result is reported with a toast. */
    fun loadItemStock(nomenclatureGuid: String, nomenclatureName: String) {
        setLoading(true)
        val call = apiClient.createService().getStockBalance(
            prefs.getDecryptedPref("user_token"), prefs.warehouseGuid, nomenclatureGuid
        )
        call.enqueue(object : Callback<List<StockBalanceDto>> {
            public override fun onResponse(call: Call<List<StockBalanceDto>>, response: Response<List<StockBalanceDto>>) {
                setLoading(false)
                val list = response.body()
                if (!response.isSuccessful || list == null) {
                    handleErrorResponse(response)
                    return
                }
                if (list.isEmpty()) {
                    showToast(getString(R.string.stock_report_item_not_found))
                    return
                }
                items.clear()
                items.addAll(list)
                cellItems.clear()
                selectedCell = null
                kind = Kind.ITEM
                headerText = getString(R.string.stock_report_view_item, nomenclatureName)
                refreshView()
            }

            public override fun onFailure(call: Call<List<StockBalanceDto>>, error: Throwable) {
                setLoading(false)
                showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
            }
        })
    }

    /** Cell mode: positions from the cell's own balances. */
    private fun loadCellStock(cell: CellDto) {
        setLoading(true)
        val call = apiClient.createService().getCellBalances(
            prefs.getDecryptedPref("user_token"), cell.cellGuid
        )
        call.enqueue(object : Callback<List<CellBalanceDto>> {
            public override fun onResponse(call: Call<List<CellBalanceDto>>, response: Response<List<CellBalanceDto>>) {
                setLoading(false)
                val list = response.body()
                if (!response.isSuccessful || list == null) {
                    handleErrorResponse(response)
                    return
                }
                selectedCell = cell
                cellItems.clear()
                cellItems.addAll(list)
                // items is emptied here, so a later series scan cannot slice from it and fetches
                // the warehouse stock instead.
                items.clear()
                kind = Kind.CELL
                headerText = getString(R.string.stock_report_view_cell, cell.cellName)
                refreshView()
            }

            public override fun onFailure(call: Call<List<CellBalanceDto>>, error: Throwable) {
                setLoading(false)
                showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
            }
        })
    }

    /** Report mode: the series found by the scan, with its quantity in this warehouse. */
    private fun showSeries(series: SeriesDto, inWarehouse: List<StockBalanceDto>) {
        setLoading(false)
        items.clear()
        items.addAll(inWarehouse)
        cellItems.clear()
        selectedCell = null
        kind = Kind.SERIES
        headerText = getString(
            R.string.stock_report_view_series,
            seriesLabel(series.seriesExpiration, series.seriesNumber, series.seriesGuid)
        )
        refreshView()
    }

    /**
     * Loads every balance of the current warehouse; onCreate calls it to show the first view.
     */
    fun loadWarehouse() {
        setLoading(true)
        val call = apiClient.createService()
            .getStockBalance(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid)
        call.enqueue(object : Callback<List<StockBalanceDto>> {
            public override fun onResponse(call: Call<List<StockBalanceDto>>, response: Response<List<StockBalanceDto>>) {
                setLoading(false)
                val list = response.body()
                if (!response.isSuccessful || list == null) {
                    handleErrorResponse(response)
                    return
                }
                items.clear()
                items.addAll(list)
                cellItems.clear()
                selectedCell = null
                kind = Kind.WAREHOUSE
                headerText = getString(R.string.stock_report_view_warehouse)
                refreshView()
            }

            public override fun onFailure(call: Call<List<StockBalanceDto>>, error: Throwable) {
                setLoading(false)
                showToast(DialogUtils.errorMessage(this@StockReportActivity, error))
            }
        })
    }

    /** "number · expiration", whichever part is present, else the first 8 characters of the guid. */
    private fun seriesLabel(expiration: String, number: String, seriesGuid: String): String {
        val label = if (number.isNotEmpty() && expiration.isNotEmpty()) {
            "$number \u00b7 $expiration"
        } else if (number.isNotEmpty()) {
            number
        } else {
            expiration
        }
        return if (label.isEmpty()) seriesGuid.take(8) else label
    }

    /** Warehouse view: one card per nomenclature + characteristic, without series rows. */
    internal fun groupStockBalances(balances: List<StockBalanceDto>): MutableList<PositionCard> =
        balances.groupBy { Pair(it.nomenclatureGuid, it.characteristicGuid) }.map { entry ->
            val group = entry.value
            PositionCard(
                group.first().nomenclatureName,
                group.first().characteristic,
                group.sumOf { it.quantity },
                emptyList()
            )
        }.toMutableList()

    /**
     * Rebuilds the whole screen from kind, selectedCell, headerText and the two lists, which is
     * why each load sets all of them before calling this.
     */
    private fun refreshView() {
        // Prompt for the next scan.
        showInfoState(getString(R.string.stock_report_rescan_hint))
        (binding.datePicker.dayPicker as TextView).text =
            if (kind == Kind.CELL) selectedCell?.cellName ?: "" else getCaption()
        if (kind != Kind.CELL) highlightAddressSuffix(binding.datePicker.dayPicker as TextView)
        binding.subtitle.text = headerText
        binding.subtitle.visibility = if (headerText.isEmpty()) View.GONE else View.VISIBLE
        // The back button appears only outside the warehouse view.
        binding.backButton.visibility = if (kind == null || kind == Kind.WAREHOUSE) View.GONE else View.VISIBLE

        // Example: balances 4 and 1 in series S1 plus 2 with no series guid give a card with total
        // 7 and one S1 row of 5.
        val cards: MutableList<PositionCard> = if (kind == Kind.CELL) {
            cellItems.groupBy { Pair(it.nomenclatureGuid, it.characteristicGuid) }.map { entry ->
                val group = entry.value
                val first = group.first()
                val total = group.sumOf { it.quantity }
                val rows = ArrayList<SeriesRow>()
                // Series rows appear only if at least one balance in the group has the series
                // flag. Balances with an empty seriesGuid still count in the total but get no row
                // of their own.
                if (group.any { it.series }) {
                    group.filter { it.seriesGuid.isNotEmpty() }
                        .groupBy { it.seriesGuid }
                        .forEach { series ->
                            val parts = series.value
                            val head = parts.first()
                            val label = seriesLabel(head.seriesExpiration, head.seriesNumber, series.key)
                            rows.add(SeriesRow(label, parts.sumOf { it.quantity }))
                        }
                }
                PositionCard(first.nomenclatureName, first.characteristic, total, rows)
            }.toMutableList()
        } else if (kind == Kind.WAREHOUSE) {
            groupStockBalances(items)
        } else {
            // ITEM and SERIES use the same grouping as cell mode, applied to items instead of
            // cellItems.
            items.groupBy { Pair(it.nomenclatureGuid, it.characteristicGuid) }.map { entry ->
                val group = entry.value
                val first = group.first()
                val total = group.sumOf { it.quantity }
                val rows = ArrayList<SeriesRow>()
                if (group.any { it.series }) {
                    group.filter { it.seriesGuid.isNotEmpty() }
                        .groupBy { it.seriesGuid }
                        .forEach { series ->
                            val parts = series.value
                            val head = parts.first()
                            val label = seriesLabel(head.seriesExpiration, head.seriesNumber, series.key)
                            rows.add(SeriesRow(label, parts.sumOf { it.quantity }))
                        }
                }
                PositionCard(first.nomenclatureName, first.characteristic, total, rows)
            }.toMutableList()
        }
        binding.listView.onItemClickListener = ItemClickRouter(this, 5)
        binding.emptyHint.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
        binding.listView.visibility = if (cards.isEmpty()) View.GONE else View.VISIBLE
        // With no cards the previous adapter stays attached, but the list is hidden and the empty
        // hint shows instead.
        if (!cards.isEmpty()) binding.listView.adapter = ReportAdapter(this, cards)
    }

    /**
     * Turning loading on hides the empty hint and shows the loading message. Turning it off hides
     * the state view, which also removes the rescan hint if one was showing.
     */
    private fun setLoading(isLoading: Boolean) {
        loading = isLoading
        if (isLoading) {
            binding.emptyHint.visibility = View.GONE
            showInfoState(getString(R.string.stock_report_loading))
        } else {
            binding.stateView.hide()
        }
    }

    /** Shows the server's error body for a failed response. */
    private fun handleErrorResponse(response: Response<*>) {
        // errorBody may be null, in which case null is passed to the message builder.
        showToast(DialogUtils.serverErrorMessage(this, response.errorBody()?.string()))
    }

    private fun showToast(text: String?) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /** List of positions, each grouped card showing its series breakdown when present. */
    private class ReportAdapter(context: Context, private val cards: List<PositionCard>) :
        ArrayAdapter<PositionCard>(context, R.layout.report_card, cards) {
        /**
         * Each card holds a header row followed by one row per series, all built inside its rows
         * container.
         */
        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val card = if (convertView == null) {
                LayoutInflater.from(context).inflate(R.layout.report_card, parent, false)
            } else {
                convertView
            }
            val container = card.findViewById<ViewGroup>(R.id.rows)
            // convertView may be a recycled card, so its rows are removed first; without this it
            // would keep the rows of the position it showed before.
            container.removeAllViews()
            val entry = cards[position]
            val inflater = LayoutInflater.from(context)

            // Position header row: name + characteristic, total quantity on the right.
            val header = inflater.inflate(R.layout.report_row, container, false)
            val characteristic = if (entry.characteristic.isEmpty()) "" else " [" + entry.characteristic + "]"
            header.findViewById<TextView>(R.id.caption).text = entry.name + characteristic
            header.findViewById<TextView>(R.id.quantity).text = formatQty(entry.total)
            container.addView(header)

            // Series breakdown beneath (only for series-accounted positions).
            for (series in entry.seriesRows) {
                val row = inflater.inflate(R.layout.report_row, container, false)
                // Compact the breakdown rows: shaved padding plus trimmed text line heights.
                row.minimumHeight = 0
                val density = row.resources.displayMetrics.density
                // Bottom padding of 2 dp, converted to pixels: at a density of 3.0 this is 6.
                row.setPadding(row.paddingLeft, 0, row.paddingRight, (2 * density).toInt())
                val label = "\u2022 " + series.label
                row.findViewById<TextView>(R.id.caption).apply {
                    minHeight = 0
                    minimumHeight = 0
                    setIncludeFontPadding(false)
                }
                row.findViewById<TextView>(R.id.quantity).apply {
                    minHeight = 0
                    minimumHeight = 0
                    setIncludeFontPadding(false)
                }
                // The whole bullet label is tinted with the secondary text colour; the quantity
                // keeps its default colour.
                val label2 = SpannableStringBuilder(label)
                label2.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context, R.color.text_secondary
                        )
                    ), 0, label.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                row.findViewById<TextView>(R.id.caption).text = label2
                row.findViewById<TextView>(R.id.quantity).text = formatQty(series.quantity)
                container.addView(row)
            }
            return card
        }
    }

    /**
     * Outside the warehouse view, performClick runs the listener that onCreate set on the back
     * button.
     */
    public override fun onBackPressed() {
        // Outside the warehouse view, back acts like the header's back button; otherwise the
        // screen closes.
        if (kind == null || kind == Kind.WAREHOUSE) {
            finish()
        } else {
            binding.backButton.performClick()
        }
    }

    companion object {
        /**
         * Whole values print without a decimal part: 5.0 gives "5", while 2.5 goes through
         * Double.toString and gives "2.5".
         */
        fun formatQty(value: Double): String {
            return if (value == value.toLong().toDouble()) value.toLong()
                .toString() else value.toString()
        }
    }
}
