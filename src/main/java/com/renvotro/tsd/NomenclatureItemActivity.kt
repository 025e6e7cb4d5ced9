/*
 * Shows one nomenclature item passed in as JSON, lists its series, creates new series on the
 * server and prints series labels. onCreate decodes the item and fills the header, badges, series
 * list, barcodes and characteristics. seriesRows is the working list, and the adapter keeps its
 * own copy, refreshed through replace. createSeries reuses a matching row or posts a request, then
 * appends and prints the result. printLabel uses the printing flag to stop a second print from
 * starting while one is running. While activeDialog is set, processBarcode sends scans into that
 * dialog's number and expiration fields, either directly or after a server lookup.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.printer.PrinterCompat
import app.printer.PrintErrorDialog
import app.printer2.ConnectionError
import app.printer2.LabelData
import app.printer2.PrintCallback
import app.printer2.TsplBuilder
import app.scan.input.FillNumber
import app.scan.input.ResolveSeries
import app.scan.input.SkipOutcome
import app.scan.input.ReceiptPrefixes
import app.scan.input.TsdHelpers
import app.prefs.AppPreferences
import com.google.gson.Gson
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.CreateSeriesRequest
import com.renvotro.tsd.net.NomenclatureRefDto
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.SeriesRefDto
import com.renvotro.tsd.scan.BaseScanActivity2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.NomenclatureItemBinding
import java.util.Locale

class NomenclatureItemActivity : BaseScanActivity2() {
    private lateinit var binding: NomenclatureItemBinding
    private lateinit var prefs: AppPreferences
    /**
     * Decoded from the EXTRA_ITEM_JSON extra in onCreate; every later method reads its guid, name
     * and flags.
     */
    lateinit var item: NomenclatureRefDto
    /**
     * Built on first use, so it must not be touched before onCreate has assigned prefs.
     */
    private val apiClient by lazy { ApiClient(prefs) }
    /** Открытый диалог серии; пока он открыт, сканы заполняют его поля. */
    var activeDialog: AlertDialog? = null
    /**
     * Set from outside this class; a null or non-visible field is skipped when scans try to fill
     * it.
     */
    var editSeriesNumber: EditText? = null
    var editSeriesExpiration: EditText? = null

    /**
     * Working list of series; the adapter holds a separate copy, so each change here needs
     * adapter.replace to show.
     */
    private var seriesRows: MutableList<SeriesRefDto> = ArrayList()
    lateinit var adapter: SeriesAdapter
    /**
     * True from the moment a print is started until the print callback reports success or error;
     * printLabel returns early while it is set.
     */
    private var printing = false

    companion object {
        /**
         * Intent extra key whose value must be a JSON NomenclatureRefDto; a missing or unparsable
         * value closes the screen.
         */
        const val EXTRA_ITEM_JSON = "extra_item_json"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.nomenclature_item, null, false)
        binding = NomenclatureItemBinding.bind(view)
        setContentView(view)

        prefs = AppPreferences(this)

        val itemJson = intent.getStringExtra(EXTRA_ITEM_JSON) ?: ""
        // Returning here leaves item uninitialized, so nothing below may run for a missing extra.
        if (itemJson.isEmpty()) { finish(); return }

        // Any Gson exception also finishes the activity instead of showing a half-filled screen.
        item = try {
            Gson().fromJson(itemJson, NomenclatureRefDto::class.java)
        } catch (_: Exception) {
            finish(); return
        }

        binding.btnPrint.setOnClickListener(ButtonClickListener(this, 1))

        binding.headerCard.tvTitle.text = prefs.getHeaderCaption()
        val subtitleView = binding.headerCard.tvSubtitle
        subtitleView.text = prefs.userRole
        // The subtitle line takes no space when no role is stored.
        subtitleView.visibility = if (prefs.userRole.isEmpty()) View.GONE else View.VISIBLE
        val warehouseView = binding.headerCard.tvWarehouse
        warehouseView.text = if (prefs.isWarehouseAddressed) {
            getString(R.string.warehouse_addressed_fmt, prefs.warehouseName)
        } else {
            prefs.warehouseName
        }
        warehouseView.visibility = if (warehouseView.text.isEmpty()) View.GONE else View.VISIBLE

        // Пометку адресного склада выделяем цветом.
        val warehouseText = binding.headerCard.tvWarehouse.text?.toString()
        if (warehouseText != null) {
            // The span starts at markerIndex + 1 to leave the leading space uncoloured; for "A
            // (адресный)" markerIndex is 1 and the colour covers index 2 to the end.
            val markerIndex = warehouseText.indexOf(" (адресный)")
            if (markerIndex >= 0) {
                val spannable = SpannableString(warehouseText)
                val markerColor = ContextCompat.getColor(this, R.color.tsd_address_marker)
                spannable.setSpan(ForegroundColorSpan(markerColor), markerIndex + 1, warehouseText.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.headerCard.tvWarehouse.text = spannable
            }
        }

        binding.tvItemName.text = item.nomenclatureName

        // Код номенклатуры.
        val codeBarcode = buildList {
            // The list holds at most one entry, so the joined text is either the code label or an
            // empty string.
            if (item.nomenclatureCode.isNotEmpty()) add(getString(R.string.reference_code_label, item.nomenclatureCode))
        }
        binding.tvItemCode.text = codeBarcode.joinToString(" · ")

        // Признаки учёта.
        val codeStar = mutableListOf<String>()
        // Badges are collected in this fixed order; for example, a series item that requires a
        // number shows the two badges joined by " · ".
        if (item.series) codeStar.add(getString(R.string.reference_badge_series))
        if (item.seriesNumberRequired) codeStar.add(getString(R.string.reference_badge_number_req))
        if (item.seriesExpirationRequired) codeStar.add(getString(R.string.reference_badge_expiration_req))
        if (item.characteristics.isNotEmpty()) codeStar.add(getString(R.string.reference_badge_chars))

        if (codeStar.isNotEmpty()) {
            binding.tvSpec.apply {
                visibility = View.VISIBLE
                text = codeStar.joinToString(" · ")
            }
        } else {
            binding.tvSpec.visibility = View.GONE
        }

        // Список серий
        if (seriesRows.isEmpty()) seriesRows = item.seriesList.toMutableList()

        // The list appears only for series-tracked items that already have at least one row.
        val showSeriesList = item.series && seriesRows.isNotEmpty()
        // Print button and hint follow the series flag alone, while tvError is shown only when the
        // item is series-tracked but has no rows; a non-series item hides all four views.
        binding.btnPrint.visibility = if (item.series) View.VISIBLE else View.GONE
        binding.tvAllInOneHint.visibility = if (item.series) View.VISIBLE else View.GONE
        binding.lvSeries.visibility = if (showSeriesList) View.VISIBLE else View.GONE
        binding.tvError.visibility = if (item.series && !showSeriesList) View.VISIBLE else View.GONE

        if (showSeriesList) {
            // The adapter is created once; replace then copies seriesRows into it and notifies the
            // list.
            if (!::adapter.isInitialized) adapter = SeriesAdapter(seriesRows)
            adapter.replace(seriesRows)
            if (binding.lvSeries.adapter == null) binding.lvSeries.adapter = adapter
            // The row click listener is attached only when the list is shown; createSeries
            // attaches it again once a first row exists.
            binding.lvSeries.setOnItemClickListener(NomenclatureItemClickListener(this, 0))
        }

        // Штрихкоды
        val barcodesSb = StringBuilder()
        // The barcode block is built only when barcodes exist; its trailing newline is removed
        // later by trim.
        if (item.barcodes.isNotEmpty()) {
            barcodesSb.append(getString(R.string.heading_barcodes)).append(":\n")
            for (barcode in item.barcodes) {
                barcodesSb.append("• ").append(barcode).append('\n')
            }
        }

        // Характеристики
        val characteristicsSb = android.text.SpannableStringBuilder()
        if (item.characteristics.isNotEmpty()) {
            characteristicsSb.append(getString(R.string.heading_characteristics)).append(":\n")
            for (characteristic in item.characteristics) {
                characteristicsSb.append("• ").append(characteristic.characteristic)
                // A stock suffix is added only when stock is non-null, so lines without stock
                // carry no brackets.
                characteristic.stock?.let { stockValue ->
                    val stockText = "  (" + getString(
                        R.string.stock_label,
                        NomenclatureReferenceActivity.formatQty(stockValue.toDouble())
                    ) + ")"
                    // start is taken before the append so the span covers exactly the stock
                    // suffix, enlarged 1.5 times.
                    val start = characteristicsSb.length
                    characteristicsSb.append(stockText)
                    characteristicsSb.setSpan(android.text.style.RelativeSizeSpan(1.5f), start, characteristicsSb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                characteristicsSb.append('\n')
            }
        }

        // trim drops the last newline left by the loops; an empty block leaves the view with empty
        // text.
        binding.tvBarcodes.text = barcodesSb.trim().toString()
        // trim on a SpannableStringBuilder goes through subSequence, which keeps the stock size
        // spans.
        binding.tvCharacteristics.text = characteristicsSb.trim()
        // The plain hint is shown only for items without series tracking.
        binding.tvHint.visibility = if (item.series) View.GONE else View.VISIBLE
    }

    /**
     * If a row already matches the input, it toasts that the series exists and prints that row's
     * label; otherwise it asks the server to create a series and prints the created one. For
     * example, number " ab1 " matches an existing row "AB1", and no request is sent.
     */
    fun createSeries(number: String, expiration: String) {
        val expirationValue = expiration.trim()
        val numberValue = number.trim()
        // A row matches on case-insensitive number; only when no number is given does it match on
        // exact expiration. An empty input never matches.
        val existing = seriesRows.firstOrNull {
            if (numberValue.isNotEmpty()) it.seriesNumber.equals(numberValue, ignoreCase = true)
            else expirationValue.isNotEmpty() && it.seriesExpiration == expirationValue
        }
        if (existing != null) {
            // The message joins only the non-empty inputs with " / "; number "A1" and expiration
            // "E" give "A1 / E".
            Toast.makeText(this, getString(R.string.series_exists_fmt, listOfNotNull(numberValue.takeIf { it.isNotEmpty() }, expirationValue.takeIf { it.isNotEmpty() }).joinToString(" / ")), Toast.LENGTH_LONG).show()
            printLabel(existing)
            return
        }
        val request = CreateSeriesRequest(nomenclatureGuid = item.nomenclatureGuid, seriesNumber = number, seriesExpiration = expiration)
        val service = apiClient.createService()
        // The user token is read from preferences on every call; Retrofit delivers these callbacks
        // on the Android main thread, so the views can be updated directly.
        service.createSeries(prefs.getDecryptedPref("user_token"), request).enqueue(object : Callback<SeriesRefDto> {
            override fun onResponse(call: Call<SeriesRefDto>, response: Response<SeriesRefDto>) {
                // Only a 2xx response with a body counts as success; anything else falls through
                // to the error toast.
                if (response.isSuccessful && response.body() != null) {
                    val created = response.body()!!
                    // The new row is appended to the working list and then copied into the adapter
                    // with replace.
                    seriesRows.add(created)
                    if (!::adapter.isInitialized) adapter = SeriesAdapter(seriesRows)
                    adapter.replace(seriesRows)
                    // The adapter and visibility are set unconditionally because onCreate hides
                    // the list when the item started with no series.
                    binding.lvSeries.adapter = adapter
                    binding.lvSeries.visibility = View.VISIBLE
                    binding.tvError.visibility = View.GONE
                    binding.lvSeries.setOnItemClickListener(NomenclatureItemClickListener(this@NomenclatureItemActivity, 0))
                    // A series without a number is named by its guid in the toast.
                    val label = created.seriesNumber.ifEmpty { created.seriesGuid }
                    Toast.makeText(this@NomenclatureItemActivity, getString(R.string.series_created_fmt, label), Toast.LENGTH_SHORT).show()
                    printLabel(created)
                } else {
                    // The error body text is passed through apiClient.parseError before being
                    // shown.
                    Toast.makeText(this@NomenclatureItemActivity, getString(R.string.error_create_series_fmt, apiClient.parseError(response.errorBody()?.string())), Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<SeriesRefDto>, t: Throwable) {
                // When the throwable has no message, the literal "network_error" is shown instead.
                Toast.makeText(this@NomenclatureItemActivity, getString(R.string.error_create_series_fmt, t.message ?: "network_error"), Toast.LENGTH_LONG).show()
            }
        })
    }

    /** Печатает этикетку выбранной серии. */
    fun printLabel(row: SeriesRefDto) {
        // While printing is true, further calls do nothing until a callback clears the flag.
        if (printing) return
        // A series without a number is identified by its guid on the label.
        val seriesNumber = row.seriesNumber.ifEmpty { row.seriesGuid }
        android.util.Log.e("WHS_Label", "printLabel: nomGuid=${item.nomenclatureGuid} seriesGuid=${row.seriesGuid} seriesNumber=$seriesNumber")
        // The full nomenclature name is preferred, and the short name is used when the full name
        // is empty.
        val data = LabelData(
            nomenclatureGuid = item.nomenclatureGuid,
            nomenclatureName = item.nomenclatureFullName.ifEmpty { item.nomenclatureName },
            // Номер, содержащий «до», на этикетку не выводится.
            seriesNumber = if (seriesNumber.contains("до", ignoreCase = true)) "" else seriesNumber,
            seriesExpiration = row.seriesExpiration,
            productionDate = row.productionDate,
            seriesGuid = row.seriesGuid,
            article = item.article.takeIf {
                // The article is printed only when it is non-empty and either the article-on-label
                // or portrait-label preference is on; otherwise orEmpty yields "".
                it.isNotEmpty() && (prefs.isPrintArticleOnLabel || prefs.isPortraitLabel)
            }.orEmpty()
        )
        // doPrint takes the copy count; both callbacks clear printing before reporting, so a
        // failed print does not block later ones.
        val doPrint: (Int) -> Unit = { copies ->
            printing = true
            PrinterCompat.showLabelSizeDialog(this, data, copies, object : PrintCallback {
                override fun onSuccess() { printing = false; Toast.makeText(this@NomenclatureItemActivity, R.string.print_label_ok, Toast.LENGTH_SHORT).show() }
                override fun onError(kind: ConnectionError, message: String) { printing = false; PrintErrorDialog.show(this@NomenclatureItemActivity, kind, message) }
            })
        }
        // With the ask-copies preference the count comes from a dialog; otherwise exactly one copy
        // is printed.
        if (prefs.isAskCopiesBeforePrint) TsdHelpers.showCopiesDialog(this, doPrint) {}
        else doPrint(1)
    }

    /**
     * Renders series rows from its own copy of the list passed in and to replace; item ids are
     * simply positions.
     */
    inner class SeriesAdapter(rows: List<SeriesRefDto>) : BaseAdapter() {
        private val rows = rows.toMutableList()
        override fun getCount() = rows.size
        /**
         * getOrNull returns null for a position outside the copy instead of throwing.
         */
        override fun getItem(pos: Int): SeriesRefDto? = rows.getOrNull(pos)
        override fun getItemId(pos: Int) = pos.toLong()
        /**
         * The list is cleared and refilled in place, then notifyDataSetChanged redraws the rows.
         */
        fun replace(items: List<SeriesRefDto>) { rows.clear(); rows.addAll(items); notifyDataSetChanged() }
        fun onRowClick(pos: Int) {
            // A click on a position that no longer exists is ignored.
            val row = getItem(pos) ?: return
            printLabel(row)
        }
        override fun getView(pos: Int, convertView: View?, parent: android.view.ViewGroup): View {
            // Recycled row views are reused, so every property below is set again on each call.
            val view = convertView ?: LayoutInflater.from(this@NomenclatureItemActivity).inflate(R.layout.series_list_item, parent, false)
            val m  = resources.displayMetrics
            // 56 dp is converted to pixels; at density 2.0 the print button is 112 px wide.
            val btnPx = (56 * m.density).toInt()
            val plusBtn  = view.findViewById<TextView>(R.id.btnPlusOne)
            val printBtn = view.findViewById<TextView>(R.id.btnPrintQty)
            // Кнопка «+1» скрыта: нулевая ширина и пустой текст.
            plusBtn.layoutParams.width = 0
            printBtn.layoutParams.width = btnPx
            plusBtn.text = ""
            // Listeners are rebound on every call so a recycled view reports its current position.
            plusBtn.setOnClickListener(SeriesClickListener(this, pos, 0))
            printBtn.setOnClickListener(SeriesClickListener(this, pos, 1))
            val row = rows[pos]
            val tvSeriesNumber = view.findViewById<TextView>(R.id.tvItemName)
            val context = this@NomenclatureItemActivity
            // Label rules: number (or guid) and expiration are joined with " · "; if both number
            // and guid are empty, only the expiration is shown. Number "A1" with expiration "E"
            // gives "A1 · E".
            var seriesNumber = row.seriesNumber.ifEmpty { row.seriesGuid }
            val expirationDate = row.seriesExpiration
            if (seriesNumber.isNotEmpty() && expirationDate.isNotEmpty()) {
                seriesNumber = "$seriesNumber · $expirationDate"
            } else if (seriesNumber.isEmpty()) {
                seriesNumber = expirationDate
            }
            tvSeriesNumber.text = seriesNumber
            tvSeriesNumber.setTextColor(ContextCompat.getColor(context, R.color.tsd_text_bright))
            printBtn.setTextColor(ContextCompat.getColor(this@NomenclatureItemActivity, R.color.tsd_text_highlight))
            val seriesStock = row.stock
            // A dash is shown when the row has no stock, or when formatting the stock returns
            // null.
            printBtn.text = if (seriesStock != null) NomenclatureReferenceActivity.formatQty(seriesStock.toDouble()) ?: "—" else "—"
            return view
        }
    }

    /**
     * With no dialog open, scans go to the base handling; with a dialog open, sendBarcode gets the
     * scan first, and only scans it rejects are classified here.
     */
    override fun processBarcode(code: String) {
        val dialog = activeDialog
        if (dialog == null) {
            super.processBarcode(code)
            return
        }
        val sent = sendBarcode(code)
        if (sent) return
        val cmd = code.trim()
        val lowerCmd = cmd.lowercase(Locale.ROOT)
        // Empty scans and receipt prefixes (case-insensitive) give SkipOutcome.first. A "series:"
        // scan resolves the trimmed remainder, so "Series: G1" gives ResolveSeries("G1"). Other
        // scans are parsed as nomenclature barcodes, and an unparsable code becomes FillNumber
        // with the whole trimmed code.
        val scope = when {
            cmd.isEmpty() -> SkipOutcome.first
            ReceiptPrefixes.prefixes.any { lowerCmd.startsWith(it.lowercase(Locale.ROOT)) } -> SkipOutcome.first
            lowerCmd.startsWith("series:") -> cmd.substring(7).trim().takeIf { it.isNotEmpty() }?.let { ResolveSeries(it) } ?: SkipOutcome.second
            else -> when (val parsed = TsplBuilder.parseNomenclatureBarcode(cmd)) {
                null -> FillNumber(cmd)
                else -> (parsed.second as String).trim().takeIf { it.isNotEmpty() }?.let { ResolveSeries(it) } ?: SkipOutcome.second
            }
        }
        when (scope) {
            is FillNumber -> {
                val field = editSeriesNumber
                // A plain code fills the number field only when it is visible; otherwise an error
                // toast is shown.
                if (field != null && field.visibility == View.VISIBLE) field.setText(scope.code)
                else Toast.makeText(this, R.string.error_check_barcode, Toast.LENGTH_SHORT).show()
            }
            is ResolveSeries -> {
                // Building the call can throw, and any such throwable ends handling with the error
                // toast.
                val seriesCall = try {
                    apiClient.createService()
                        .getSeries(prefs.getDecryptedPref("user_token"), scope.guid, item.nomenclatureGuid)
                } catch (t: Throwable) {
                    Toast.makeText(this, R.string.error_check_barcode, Toast.LENGTH_SHORT).show()
                    return
                }
                seriesCall.enqueue(object : Callback<SeriesDto> {
                    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                        // dialog was captured when the scan arrived; if activeDialog has since
                        // changed or been cleared, the response is dropped so it cannot fill
                        // another dialog.
                        if (activeDialog !== dialog) return
                        val found = response.body()
                        // A response without a nomenclature guid is accepted as matching; one with
                        // a guid must be equal to this item's guid according to
                        // TsdHelpers.guidsEqual.
                        val sameNomenclature = found?.nomenclatureGuid.isNullOrEmpty() || found?.nomenclatureGuid?.let { TsdHelpers.guidsEqual(it, item.nomenclatureGuid) } ?: false
                        // Fields are filled only for a 2xx response whose body has a non-empty
                        // seriesGuid and a matching nomenclature.
                        if (response.isSuccessful && found != null && found.seriesGuid.isNotEmpty() && sameNomenclature) {
                            // Each field is filled only if it exists and is visible.
                            editSeriesNumber?.let { if (it.visibility == View.VISIBLE) it.setText(found.seriesNumber) }
                            editSeriesExpiration?.let { if (it.visibility == View.VISIBLE) it.setText(found.seriesExpiration) }
                        } else {
                            Toast.makeText(this@NomenclatureItemActivity, R.string.error_check_barcode, Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        // The same dialog check keeps a late failure from toasting against a
                        // different dialog.
                        if (activeDialog !== dialog) return
                        Toast.makeText(this@NomenclatureItemActivity, TsdHelpers.errorMessage(this@NomenclatureItemActivity, t), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            // SkipOutcome.second reports a bad scan, while SkipOutcome.first is ignored without
            // any message.
            SkipOutcome.second -> Toast.makeText(this, R.string.error_check_barcode, Toast.LENGTH_SHORT).show()
            SkipOutcome.first -> Unit
        }
    }

}
