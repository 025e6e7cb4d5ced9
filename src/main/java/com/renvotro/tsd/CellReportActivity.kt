/*
 * Shows the stock balances of one scanned warehouse cell. A scan goes through processBarcode. It
 * fetches the cell and checks that the cell belongs to the current warehouse and is addressed. It
 * then fetches the cell's balances. Only when that succeeds are selectedCell, balances and state
 * replaced and renderState called. renderState sets which views are visible for the state and
 * rebuilds the list: balance rows are grouped into one card per nomenclature and characteristic
 * pair with per-series lines, and ReportAdapter draws each card. The loading flag blocks new scans
 * while a request is in flight.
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
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CellBalanceDto
import com.renvotro.tsd.net.CellDto
import com.renvotro.tsd.scan.BaseScanActivity2
import widgets.ActivityCellReportBinding
import app.scan.input.DialogUtils
import model.GuidPair
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.AppPreferences

/**
 * Отчёт по остаткам ячейки: после сканирования ячейки загружает её остатки и показывает отчёт.
 */
class CellReportActivity : BaseScanActivity2() {

    /** Состояния отображения. */
    enum class State { WAIT_CELL, VIEW }

    /**
     * All three are set in onCreate before renderState first runs, and reading them earlier
     * throws.
     */
    private lateinit var binding: ActivityCellReportBinding
    private lateinit var prefs: AppPreferences
    private lateinit var apiClient: ApiClient

    /**
     * True from sending a request until its callback runs; processBarcode ignores scans while it
     * is set.
     */
    private var loading = false
    /**
     * Set only after the balances load successfully, so a failed lookup keeps the previous cell on
     * screen.
     */
    var selectedCell: CellDto? = null
    var state = State.WAIT_CELL

    /** Плоский список строк остатков ячейки. */
    val balances = ArrayList<CellBalanceDto>()

    /** Карточка по позиции: название (из nomenclatureName), характеристика, строки по сериям. */
    private class PositionCard(
        val name: String,
        val characteristic: String,
        val total: Double,
        val seriesRows: List<SeriesRow>
    )

    /**
     * One line under a card, holding the series label and the quantity summed over that series'
     * rows.
     */
    private class SeriesRow(val label: String, val quantity: Double)

    /** Адаптер отчёта: каждый элемент — карточка позиции. */
    private class ReportAdapter(
        context: Context,
        private val cards: List<PositionCard>
    ) : ArrayAdapter<PositionCard>(context, R.layout.item_cell_report_card, cards) {

        // Reuses convertView when given, but always clears its container and inflates the header
        // and series rows again, so a recycled view never keeps lines from another card.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.item_cell_report_card, parent, false)
            val container = view.findViewById<ViewGroup>(R.id.item_card_container)
            container.removeAllViews()
            val card = cards[position]
            val inflater = LayoutInflater.from(context)

            // Заголовок карточки: "Номенклатура [хар-ка]" и суммарное кол-во
            val header = inflater.inflate(R.layout.item_cell_report_row, container, false)
            // An empty characteristic adds nothing; otherwise name "Bolt" and characteristic "M6"
            // give "Bolt [M6]".
            val charPart = if (card.characteristic.isEmpty()) "" else " [${card.characteristic}]"
            val titleText = card.name + charPart
            header.findViewById<TextView>(R.id.item_row_title).text = titleText
            header.findViewById<TextView>(R.id.item_row_qty).text = formatQty(card.total)
            container.addView(header)

            // Строки серий: вторичный цвет текста, небольшой отступ снизу
            for (row in card.seriesRows) {
                val rowView = inflater.inflate(R.layout.item_cell_report_row, container, false)
                // Minimum heights and font padding are zeroed so series lines sit tighter than the
                // header, which uses the same row layout.
                rowView.minimumHeight = 0
                // The top padding is removed and the bottom padding becomes 2 dp in pixels: at
                // density 2.0 that is 4 px.
                val density = rowView.resources.displayMetrics.density
                rowView.setPadding(
                    rowView.paddingLeft,
                    0,
                    rowView.paddingRight,
                    (2 * density).toInt()
                )
                val label = "• ${row.label}"
                val titleView = rowView.findViewById<TextView>(R.id.item_row_title)
                titleView.minHeight = 0
                titleView.minimumHeight = 0
                titleView.includeFontPadding = false
                val qtyView = rowView.findViewById<TextView>(R.id.item_row_qty)
                qtyView.minHeight = 0
                qtyView.minimumHeight = 0
                qtyView.includeFontPadding = false
                // The secondary colour covers the whole label, bullet included, while the quantity
                // keeps the layout's colour.
                val spannable = SpannableStringBuilder(label).apply {
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorSecondary)),
                        0,
                        label.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                titleView.text = spannable
                qtyView.text = formatQty(row.quantity)
                container.addView(rowView)
            }
            return view
        }
    }

    /** Настраивает отображение по состоянию и заполняет список. */
    fun renderState() {
        when (state) {
            State.WAIT_CELL -> {
                showInfoState(getString(R.string.cell_report_scan_cell))
                binding.titleView.text = getString(R.string.cell_report_title)
                binding.cellNameLabel.visibility = View.GONE
                binding.listView.visibility = View.GONE
                binding.hintView.visibility = View.GONE
                binding.button.visibility = View.GONE
            }
            State.VIEW -> {
                showInfoState(getString(R.string.cell_report_rescan_hint))
                binding.cellNameLabel.text = "${selectedCell?.cellName ?: ""}:"
                binding.cellNameRow.dayPicker.text = selectedCell?.cellName ?: ""
                binding.cellNameLabel.visibility = View.VISIBLE
                binding.button.visibility = View.VISIBLE
                // With a cell loaded but no balance rows, the hint is shown in place of the list.
                if (balances.isEmpty()) {
                    binding.hintView.visibility = View.VISIBLE
                    binding.listView.visibility = View.GONE
                } else {
                    binding.hintView.visibility = View.GONE
                    binding.listView.visibility = View.VISIBLE
                }
            }
        }
        // The list is rebuilt from balances on every call, in either state; on first display
        // balances is empty, so the adapter gets no cards.
        val cards = ArrayList<PositionCard>()
        val itemOrder = ArrayList<GuidPair>()
        val itemRows = linkedMapOf<GuidPair, MutableList<CellBalanceDto>>()
        // Rows are grouped by the pair of nomenclature and characteristic GUIDs, and itemOrder
        // records each key when it first appears, so cards follow the order the server returned
        // the rows in.
        for (b in balances) {
            val key = GuidPair(b.nomenclatureGuid, b.characteristicGuid)
            itemRows.getOrPut(key) {
                itemOrder.add(key)
                mutableListOf()
            }.add(b)
        }
        for (key in itemOrder) {
            // Non-null because every key in itemOrder was put into itemRows in the loop above.
            val rows = itemRows[key]!!
            val first = rows.first()
            // The total counts every row of the group, including rows with an empty seriesGuid
            // that get no series line below.
            val total = rows.sumOf { it.quantity }
            // Series lines are built only when at least one row of the group has the series flag.
            val serial = rows.any { it.series }
            val seriesRows = mutableListOf<SeriesRow>()
            if (serial) {
                val bySeries = linkedMapOf<String, MutableList<CellBalanceDto>>()
                for (b in rows) {
                    // Example: two rows of 2 and 3 under seriesGuid S and one row of 1 with an
                    // empty seriesGuid give a total of 6 and a single series line of 5.
                    if (b.seriesGuid.isEmpty()) continue
                    bySeries.getOrPut(b.seriesGuid) { mutableListOf() }.add(b)
                }
                for ((seriesGuid, seriesRowsByGuid) in bySeries) {
                    val seriesRow = seriesRowsByGuid.first()
                    val number = seriesRow.seriesNumber
                    val expiration = seriesRow.seriesExpiration
                    // Number "N1" with expiration "E" gives "N1 · E", and only one of them gives
                    // that one; with neither, the last 8 characters of seriesGuid are used.
                    var seriesName = if (number.isNotEmpty() && expiration.isNotEmpty())
                        "$number · $expiration"
                    else
                        number.ifEmpty { expiration }
                    if (seriesName.isEmpty()) {
                        seriesName = seriesGuid.takeLast(8)
                    }
                    val sum = seriesRowsByGuid.sumOf { it.quantity }
                    seriesRows.add(SeriesRow(seriesName, sum))
                }
            }
            // The name and characteristic come from the group's first row.
            cards.add(PositionCard(first.nomenclatureName, first.characteristic, total, seriesRows))
        }
        val adapter = ReportAdapter(this, cards)
        binding.listView.adapter = adapter
    }

    /**
     * Only records the flag; the state view is hidden for both true and false.
     */
    private fun setLoading(value: Boolean) {
        loading = value
        binding.stateView.hide()
    }

    private fun showToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Inflates the binding and creates prefs and apiClient before anything reads them, then draws
     * the initial WAIT_CELL screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCellReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)
        binding.titleView.text = getString(R.string.cell_report_title)
        updateHeaderViews()
        binding.button.setOnClickListener(ButtonClickListener(this, 0))
        renderState()
    }

    override fun processBarcode(barcode: String) {
        // Scans that arrive while a request is pending are dropped, not queued.
        if (loading) return
        // When sendBarcode returns true, the barcode counts as handled and no cell lookup starts.
        if (sendBarcode(barcode)) return
        // Only barcodes with the "box:" prefix are looked up, and the whole barcode, prefix
        // included, is sent to getCell.
        if (!barcode.startsWith("box:")) {
            showToast(getString(R.string.cell_transfer_need_box))
            return
        }
        setLoading(true)
        apiClient.createService().getCell(prefs.getDecryptedPref("user_token"), barcode).enqueue(object : Callback<CellDto> {
            override fun onResponse(call: Call<CellDto>, response: Response<CellDto>) {
                // loading is cleared before the checks, so a rejected cell lets the next scan
                // through.
                setLoading(false)
                val cell = response.body()
                // An unsuccessful response, an empty body or a blank cellGuid all count as not
                // found.
                if (!response.isSuccessful || cell == null || cell.cellGuid.isEmpty()) {
                    showToast(getString(R.string.cell_transfer_cell_not_found))
                    return
                }
                val cellWarehouseGuid = cell.warehouseGuid
                val whGuid = prefs.warehouseGuid
                // GUIDs are compared ignoring case, so "ABC" matches "abc"; a cell from another
                // warehouse is rejected with that warehouse's name.
                if (!cellWarehouseGuid.equals(whGuid, ignoreCase = true)) {
                    showToast(getString(R.string.cell_other_warehouse, cell.warehouseName))
                    return
                }
                // A cell whose addressMode is "none" is rejected before any balances are
                // requested.
                if (cell.addressMode == "none") {
                    showToast(getString(R.string.cell_transfer_not_addressed))
                    return
                }
                // loading is set again because the second request starts only after the first
                // callback has cleared it.
                setLoading(true)
                apiClient.createService().getCellBalances(prefs.getDecryptedPref("user_token"), cell.cellGuid).enqueue(object : Callback<List<CellBalanceDto>> {
                    override fun onResponse(call: Call<List<CellBalanceDto>>, response: Response<List<CellBalanceDto>>) {
                        setLoading(false)
                        val list = response.body()
                        // On error the previous cell and balances stay as they were, and the
                        // message is built from the error body.
                        if (!response.isSuccessful || list == null) {
                            showToast(DialogUtils.serverErrorMessage(this@CellReportActivity, response.errorBody()?.string()))
                            return
                        }
                        // The cell, balances and state are replaced together only here, and then
                        // the screen is redrawn.
                        selectedCell = cell
                        balances.clear()
                        balances.addAll(list)
                        state = State.VIEW
                        renderState()
                    }
                    // A network failure also leaves the current report unchanged.
                    override fun onFailure(call: Call<List<CellBalanceDto>>, t: Throwable) {
                        setLoading(false)
                        showToast(DialogUtils.errorMessage(this@CellReportActivity, t))
                    }
                })
            }
            override fun onFailure(call: Call<CellDto>, t: Throwable) {
                setLoading(false)
                showToast(DialogUtils.errorMessage(this@CellReportActivity, t))
            }
        })
    }

    companion object {
        /**
         * Whole numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5".
         */
        private fun formatQty(v: Double) = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
    }
}
