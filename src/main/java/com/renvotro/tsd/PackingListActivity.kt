/*
 * Drives a packing workflow on a scanning terminal through three screens held in state: choosing
 * an assembly order, browsing that order's boxes, and adding goods to one open box. Barcodes
 * arrive through processBarcode and are routed by the current state, while the list view, buttons
 * and stateView are redrawn by showOrders, refreshBoxList and loadOrderItems. Every server call is
 * asynchronous through ApiClient with the stored user_token, and the callbacks write their results
 * into the shared fields orders, items, packingList and box, which later screens read. Goods with
 * series pass through a series input dialog and resolveSeries before the quantity dialog, and the
 * back button walks the states in reverse.
 */
package com.renvotro.tsd

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AssemblyItemDto
import com.renvotro.tsd.net.AssemblyOrdersResponse
import com.renvotro.tsd.net.BoxDto
import com.renvotro.tsd.net.CloseBoxResponse
import com.renvotro.tsd.net.CreateSeriesRequest
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.PackingListDto
import com.renvotro.tsd.net.PackingListResponse
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.SeriesRefDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import app.printer2.BoxLabelData
import app.printer2.ConnectionError
import app.printer2.LabelPart
import app.printer2.PrintCallback
import app.printer2.TsplBuilder
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import app.prefs.AppPreferences
import app.prefs.BadgeCounter
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackingListActivity : BaseScanActivity2() {

    /**
     * The screens go in the order SELECT_ORDER, then BOXES after selectOrder, then BOX_ITEMS after
     * openBox; onBackPressed steps back one state at a time.
     */
    enum class State { SELECT_ORDER, BOXES, BOX_ITEMS }

    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    lateinit var listView: ListView
    lateinit var stateView: TsdStateView
    lateinit var buttonNewBox: Button
    lateinit var buttonCloseBox: Button

    /**
     * Drives barcode routing, and some async callbacks check it so that a late reply does not
     * redraw a screen the operator has already left.
     */
    var state = State.SELECT_ORDER
    /**
     * Set by setLoading and directly in resolveSeries; while true, processBarcode drops ordinary
     * scans, but admin: scans and scans made while waiting for a series still go through.
     */
    @JvmField var loading = false

    /**
     * Filled by loadOrders and searched by guid when an order: barcode is scanned.
     */
    var orders: List<OrderShort> = emptyList()
    var order: OrderShort? = null
    /**
     * Lines of the selected assembly order; refreshBoxList compares them with the box contents to
     * decide whether everything is packed, and loadOrderItems uses them to list what is left.
     */
    var items: List<AssemblyItemDto> = emptyList()
    /**
     * Boxes of the selected order with their contents; their items are summed per nomenclature and
     * characteristic to get packed quantities.
     */
    var packingList: PackingListDto? = null
    /**
     * Set only by openBox and cleared on back; loadOrderItems does nothing while it is null.
     */
    var box: BoxDto? = null

    // Ожидание ввода серии
    var seriesMode = false
    /**
     * Nomenclature the next series scan belongs to; when null, resolveSeries looks the series up
     * without a nomenclature and takes the nomenclature from the series.
     */
    var pendingNomenclature: NomenclatureDto? = null
    /**
     * Kept so that scans without a series code, made while the series dialog is open, are typed
     * into its field.
     */
    var seriesInput: EditText? = null
    /**
     * Latest series dialog, dismissed by resolveSeries once a series is accepted.
     */
    var dialog: AlertDialog? = null

    /**
     * Scanned codes are recognised by these prefixes; the text after the prefix is the code or
     * GUID being looked up.
     */
    val boxPrefix    = "box:"
    val seriesPrefix = "series:"
    val orderPrefix  = "order:"

    data class OrderShort(val guid: String, val number: String, val partner: String)

    companion object {
        const val defaultIndex = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_packing_list)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        listView       = findViewById(R.id.packingListView)
        stateView      = findViewById(R.id.packingStateView)
        val header      = findViewById<TextView>(R.id.textSection)
        header.text = getString(R.string.packing_list_title)
        updateHeaderViews()
        buttonNewBox    = findViewById(R.id.buttonNewBox)
        buttonCloseBox  = findViewById(R.id.buttonCloseBox)
        buttonNewBox.setOnClickListener(PackingListClickListener(this, 0))
        buttonCloseBox.setOnClickListener(PackingListClickListener(this, 1))
        listView.onItemClickListener = ItemClickRouter(this, 3)

        // The activity starts in SELECT_ORDER, so the order list is the first data requested.
        loadOrders()
    }

    /**
     * Checks run in a fixed order: admin: codes, then the series wait, then the loading lock, then
     * sendBarcode, and only then the state-specific handling, so a scan made for a series is never
     * blocked by loading.
     */
    override fun processBarcode(barcode: String) {
        // The admin: check uses the trimmed code; such codes go only to sendBarcode and skip every
        // other branch.
        if (barcode.trim().startsWith("admin:")) { sendBarcode(barcode); return }

        // parsed is null for codes this parser does not recognise; otherwise first is used as a
        // nomenclature GUID and second as a series code, which may be empty.
        val parsed = TsplBuilder.parseNomenclatureBarcode(barcode)

        // Если ждём серию — принимаем как series GUID/код
        if (seriesMode) {
            val seriesCode = parsed?.second
            // A series: prefix or a parsed non-empty series code is resolved at once; any other
            // code is only copied into the dialog field and waits for the OK button.
            if (barcode.startsWith(seriesPrefix) || !seriesCode.isNullOrEmpty()) {
                resolveSeries(if (barcode.startsWith(seriesPrefix)) barcode.substring(seriesPrefix.length) else seriesCode!!)
            } else {
                seriesInput?.setText(barcode)
            }
            return
        }

        if (loading) return
        // If sendBarcode returns true, the code is treated as handled and no state handling runs.
        if (sendBarcode(barcode)) return

        when (state) {
            State.SELECT_ORDER -> {
                // Codes without the order: prefix are ignored here without any message.
                if (barcode.startsWith(orderPrefix)) {
                    val guid = barcode.substring(orderPrefix.length)
                    val o = orders.find { it.guid == guid }
                    if (o != null) selectOrder(o) else showToast(getString(R.string.packing_no_order))
                }
            }
            State.BOXES -> {
                if (barcode.startsWith(boxPrefix)) {
                    val boxCode = barcode.substring(boxPrefix.length)
                    // The scanned text may match either the box code or the box GUID.
                    val found = packingList?.boxes?.find { it.boxCode == boxCode || it.boxGuid == boxCode }
                    if (found != null) openBox(found) else showToast(getString(R.string.packing_box_not_found))
                }
            }
            State.BOX_ITEMS -> {
                when {
                    // Another box cannot be opened from this screen; the operator has to go back
                    // to BOXES first.
                    barcode.startsWith(boxPrefix) -> showToast(getString(R.string.packing_box_later))
                    barcode.startsWith(seriesPrefix) -> {
                        // Unlike the series-wait branch, this path trims the GUID after removing
                        // the prefix.
                        val guid = barcode.removePrefix(seriesPrefix).trim()
                        resolveSeries(guid)
                    }
                    // A nomenclature barcode that carries a series code goes straight to series
                    // resolution, using pendingNomenclature if one is still set from an earlier
                    // lookup.
                    parsed != null && parsed.second.isNotEmpty() -> resolveSeries(parsed.second)
                    parsed != null && parsed.second.isEmpty() -> {
                        // Штрихкод номенклатуры без серии — GUID номенклатуры
                        val nom = parsed.first
                        setLoading(true)
                        apiClient.createService().getNomenclatureByGuid(
                            prefs.getDecryptedPref("user_token"), nom
                        ).enqueue(object : Callback<NomenclatureDto> {
                            override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                                setLoading(false)
                                val dto = response.takeIf { it.isSuccessful }?.body()
                                if (dto != null) {
                                    // Goods kept by series need a series first, so the
                                    // nomenclature is remembered for resolveSeries; other goods go
                                    // to the quantity dialog with empty series fields.
                                    if (dto.series) { pendingNomenclature = dto; showSeriesInputDialog(dto) }
                                    else showQuantityDialog(dto, "", "", "")
                                } else showToast(getString(R.string.packing_item_not_found))
                            }
                            override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                                setLoading(false)
                                showToast(DialogUtils.errorMessage(this@PackingListActivity, t))
                            }
                        })
                    }
                    else -> {
                        // Штрихкод неизвестного формата — код номенклатуры
                        setLoading(true)
                        // The whole raw barcode is sent as the nomenclature code.
                        apiClient.createService().getNomenclature(
                            prefs.getDecryptedPref("user_token"), barcode
                        ).enqueue(object : Callback<NomenclatureDto> {
                            override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                                setLoading(false)
                                val dto = response.takeIf { it.isSuccessful }?.body()
                                if (dto != null) {
                                    if (dto.series) { pendingNomenclature = dto; showSeriesInputDialog(dto) }
                                    else showQuantityDialog(dto, "", "", "")
                                } else showToast(getString(R.string.packing_item_not_found))
                            }
                            override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                                setLoading(false)
                                showToast(DialogUtils.errorMessage(this@PackingListActivity, t))
                            }
                        })
                    }
                }
            }
        }
    }

    // ── Диалог ввода количества ───────────────────────────────────────────────

    fun showQuantityDialog(
        nom: NomenclatureDto,
        seriesGuid: String,
        seriesNumber: String,
        seriesExpiration: String
    ) {
        // Decimal input is allowed and prefilled with 1, so fractional quantities can be entered;
        // empty series strings mean the goods have no series.
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText("1")
        }
        AlertDialog.Builder(this)
            .setTitle(nom.nomenclatureName)
            .setView(input)
            .setPositiveButton(android.R.string.ok, PackingQtyConfirmListener(input, this, nom, seriesGuid, seriesNumber, seriesExpiration))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // ── Загрузка данных ───────────────────────────────────────────────────────

    fun loadOrders() {
        setLoading(true)
        // The warehouse type from preferences is sent as ADDRESSED or UNADDRESSED.
        apiClient.createService()
            .getAssemblyOrders(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid,
                if (prefs.isWarehouseAddressed) "ADDRESSED" else "UNADDRESSED")
            .enqueue(object : Callback<AssemblyOrdersResponse> {
                override fun onResponse(call: Call<AssemblyOrdersResponse>, response: Response<AssemblyOrdersResponse>) {
                    // Every callback calls setLoading(false) before showError or showInfo, because
                    // setLoading(false) hides stateView and would erase a message shown before it.
                    setLoading(false)
                    if (!response.isSuccessful || response.body() == null) {
                        stateView.showError(DialogUtils.serverErrorMessage(this@PackingListActivity, null), null)
                        return
                    }
                    // Addressed and unaddressed orders are joined, addressed first: 2 and 3
                    // entries give 5 OrderShort rows in that order.
                    orders = response.body()!!.addressedWarehouses.plus(
                            response.body()!!.unaddressedWarehouses
                    ).map { OrderShort(it.orderGuid, it.orderNumber, it.partner) }
                    // An empty result shows an info message instead of an empty list.
                    if (orders.isEmpty()) stateView.showInfo(getString(R.string.packing_empty_order), null)
                    else { stateView.hide(); showOrders() }
                }
                override fun onFailure(call: Call<AssemblyOrdersResponse>, error: Throwable) {
                    setLoading(false)
                    stateView.showError(DialogUtils.errorMessage(this@PackingListActivity, error), null)
                }
            })
        // Runs right after enqueue, before any reply, so the list is drawn from whatever orders
        // are already stored; the reply redraws it.
        showOrders()
    }

    fun loadPackingList() {
        // Does nothing while no order is chosen.
        val order = order ?: return
        setLoading(true)
        apiClient.createService().getPackingList(prefs.getDecryptedPref("user_token"), order.guid)
            .enqueue(object : Callback<PackingListDto> {
                override fun onResponse(call: Call<PackingListDto>, response: Response<PackingListDto>) {
                    setLoading(false)
                    if (!response.isSuccessful || response.body() == null) {
                        stateView.showError(DialogUtils.serverErrorMessage(this@PackingListActivity, null), null)
                        return
                    }
                    packingList = response.body()
                    // In BOX_ITEMS the new data is only stored; the next loadOrderItems reads it
                    // to compute packed quantities.
                    if (state == State.BOXES) refreshBoxList()
                }
                override fun onFailure(call: Call<PackingListDto>, error: Throwable) {
                    setLoading(false)
                    stateView.showError(DialogUtils.errorMessage(this@PackingListActivity, error), null)
                }
            })
    }

    fun loadOrderItems() {
        val order = order ?: return
        // Only runs with an open box, because its reply replaces the list with the box-items
        // screen.
        if (box == null) return
        setLoading(true)
        apiClient.createService().getAssemblyOrderItems(prefs.getDecryptedPref("user_token"), order.guid)
            .enqueue(object : Callback<List<AssemblyItemDto>> {
                override fun onResponse(call: Call<List<AssemblyItemDto>>, response: Response<List<AssemblyItemDto>>) {
                    setLoading(false)
                    if (!response.isSuccessful || response.body() == null) {
                        stateView.showError(DialogUtils.serverErrorMessage(this@PackingListActivity, null), null)
                        return
                    }
                    items = response.body()!!
                    if (box != null) {
                        // BOX_ITEMS — показываем остаток по сборочному заданию
                        val packed = (packingList?.boxes ?: emptyList()).flatMap { it.items }
                            .groupBy { Pair(it.nomenclatureGuid, it.characteristicGuid) }
                            .mapValues { (_, list) -> list.sumOf { it.quantity } }
                        val lines = items
                            .filter { (packed[Pair(it.nomenclatureGuid, it.characteristicGuid)] ?: 0.0) < it.quantity - 0.001 }
                            .map { PackingLine(it, packed[Pair(it.nomenclatureGuid, it.characteristicGuid)] ?: 0.0) }
                        listView.adapter = PackingLineAdapter(this@PackingListActivity, lines)
                        stateView.hide()
                        // On this screen only closing the box is offered.
                        buttonNewBox.visibility = View.GONE
                        buttonCloseBox.visibility = View.VISIBLE
                    }
                }
                override fun onFailure(call: Call<List<AssemblyItemDto>>, error: Throwable) {
                    setLoading(false)
                    stateView.showError(DialogUtils.errorMessage(this@PackingListActivity, error), null)
                }
            })
    }

    // ── Вычисление остатка вложения ───────────────────────────────────────────

    /** Позиция задания с уже упакованным количеством для списка BOX_ITEMS. */
    class PackingLine(val dto: AssemblyItemDto, var packedByGuid: Double = 0.0) {
        /**
         * Without a characteristic only the name is shown; otherwise it follows in brackets, as in
         * "Name [characteristic]".
         */
        val displayName: String
            get() = if (dto.characteristic.isEmpty()) dto.nomenclatureName
            else "${dto.nomenclatureName} [${dto.characteristic}]"

        companion object {
            /**
             * Whole numbers print without a decimal part and others as Kotlin prints the Double:
             * 3.0 becomes "3", 2.5 stays "2.5".
             */
            fun formatQty(q: Double) = if (q == q.toLong().toDouble()) q.toLong().toString() else q.toString()
        }
    }

    // ── Навигация ─────────────────────────────────────────────────────────────

    fun refreshBoxList() {
        // Nothing is drawn until a packing list is loaded, so whichever of the two requests from
        // selectOrder arrives last fills the screen.
        val pl = packingList ?: return
        // The count after the status is the number of item rows in the box, not the summed
        // quantity.
        val names = pl.boxes.map { "Коробка №${it.boxNumber} [${it.status}] — ${it.items.size} поз." }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        stateView.hide()
        // Скрываем "Новая коробка" если всё разложено
        val allPacked = order != null && items.isNotEmpty() && run {
            val packed = (packingList?.boxes ?: emptyList()).flatMap { it.items }
                .groupBy { Pair(it.nomenclatureGuid, it.characteristicGuid) }
                .mapValues { (_, list) -> list.sumOf { it.quantity } }
            // Same sums and 0.001 margin as in loadOrderItems, but here every order line must be
            // covered.
            items.all { (packed[Pair(it.nomenclatureGuid, it.characteristicGuid)] ?: 0.0) >= it.quantity - 0.001 }
        }
        buttonNewBox.visibility = if (allPacked) View.GONE else View.VISIBLE
        // The close button belongs only to the box-items screen.
        buttonCloseBox.visibility = View.GONE
    }

    fun selectOrder(order: OrderShort) {
        this.order = order
        // The state switches before either reply arrives, and both requests run in parallel.
        state = State.BOXES
        // Грузим items для вычисления остатка
        apiClient.createService().getAssemblyOrderItems(prefs.getDecryptedPref("user_token"), order.guid)
            .enqueue(object : Callback<List<AssemblyItemDto>> {
                override fun onResponse(call: Call<List<AssemblyItemDto>>, response: Response<List<AssemblyItemDto>>) {
                    // An unsuccessful HTTP reply has no body here, so items becomes empty; a
                    // network failure leaves items as it was.
                    items = response.body() ?: emptyList()
                    if (state == State.BOXES) refreshBoxList()
                }
                override fun onFailure(call: Call<List<AssemblyItemDto>>, t: Throwable) {}
            })
        loadPackingList()
    }

    fun openBox(dto: BoxDto) {
        // Boxes with status "closed" cannot be opened for adding goods.
        if (dto.status == "closed") { showToast(getString(R.string.packing_box_closed)); return }
        box = dto
        state = State.BOX_ITEMS
        loadOrderItems()
    }

    /**
     * Shows the cached orders without asking the server again, with both buttons hidden.
     */
    fun showOrders() {
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            orders.map { "${it.number} / ${it.partner}" })
        stateView.hide()
        buttonNewBox.visibility = View.GONE
        buttonCloseBox.visibility = View.GONE
    }

    /**
     * Hiding stateView also removes any error or info message shown in it.
     */
    fun setLoading(value: Boolean) {
        loading = value
        if (value) stateView.showProgress(getString(R.string.loading))
        else stateView.hide()
    }

    fun showSeriesInputDialog(nom: NomenclatureDto) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            hint = "№ серии / series:GUID"
        }
        // From here processBarcode treats every non-admin scan as series input until seriesMode is
        // cleared.
        seriesMode = true
        seriesInput = input

        val dlg = AlertDialog.Builder(this)
            .setTitle(nom.nomenclatureName)
            .setView(input)
            .setPositiveButton(android.R.string.ok, DialogActionListener(input, this, nom, 4))
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(DismissResetListener(this, 2))
            .create()

        dlg.setOnKeyListener(ScanKeyListener(this, 3))

        dlg.show()
        // Stored so that resolveSeries can close it once a series is accepted.
        dialog = dlg
    }

    /**
     * Without pendingNomenclature the series is looked up on its own and the nomenclature is
     * fetched from its nomenclatureGuid; with one, the series is looked up for that nomenclature
     * and is created when the reply names no nomenclature.
     */
    fun resolveSeries(seriesInputVal: String) {
        val nom = pendingNomenclature
        if (nom == null) {
            // Same effect as setLoading(true).
            loading = true
            stateView.showProgress(getString(R.string.loading))
            apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesInputVal, "")
                .enqueue(object : Callback<SeriesDto> {
                    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                        setLoading(false)
                        val series = response.body()
                        // The series is accepted only if the reply carries both a series GUID and
                        // the nomenclature it belongs to.
                        if (!response.isSuccessful || series == null || series.seriesGuid.isEmpty() || series.nomenclatureGuid.isEmpty()) {
                            showToast(getString(R.string.packing_series_not_found))
                            return
                        }
                        // The series dialog closes only after a successful lookup, so after a miss
                        // the operator can scan again.
                        dialog?.dismiss()
                        // Получаем номенклатуру по guid из серии
                        setLoading(true)
                        apiClient.createService()
                            .getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), series.nomenclatureGuid)
                            .enqueue(object : Callback<NomenclatureDto> {
                                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                                    setLoading(false)
                                    if (!response.isSuccessful || response.body() == null || response.body()!!.nomenclatureGuid.isEmpty()) {
                                        showToast(getString(R.string.packing_item_not_found))
                                        return
                                    }
                                    val nom = response.body()!!
                                    // The fetched nomenclature becomes pending, so later series
                                    // scans are checked against it.
                                    pendingNomenclature = nom
                                    showQuantityDialog(nom, series.seriesGuid, series.seriesNumber, series.seriesExpiration)
                                }
                                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                                    setLoading(false)
                                    showToast(DialogUtils.errorMessage(this@PackingListActivity, t))
                                }
                            })
                    }
                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        setLoading(false)
                        showToast(DialogUtils.errorMessage(this@PackingListActivity, t))
                    }
                })
            return
        }
        loading = true
        stateView.showProgress(getString(R.string.loading))
        apiClient.createService().getSeries(prefs.getDecryptedPref("user_token"), seriesInputVal, nom.nomenclatureGuid)
            .enqueue(object : Callback<SeriesDto> {
                override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                    setLoading(false)
                    if (!response.isSuccessful || response.body() == null) { showToast(getString(R.string.packing_series_not_found)); return }
                    val series = response.body()!!

                    when {
                        // Серия найдена, но принадлежит другой номенклатуре
                        series.nomenclatureGuid.isNotEmpty() && series.nomenclatureGuid != nom.nomenclatureGuid ->
                            { showToast(getString(R.string.packing_series_not_found)); return }

                        // Серия реально найдена (nomenclatureGuid заполнен и совпадает)
                        series.nomenclatureGuid.isNotEmpty() -> {
                            dialog?.dismiss()
                            showQuantityDialog(nom, series.seriesGuid, series.seriesNumber, series.seriesExpiration)
                        }

                        // Серия без номенклатуры (nomenclatureGuid пустой) → создаём
                        else -> {
                            // The series is created for the pending nomenclature with the number
                            // and expiration from the lookup reply; the loading lock is not set
                            // during this request.
                            apiClient.createService().createSeries(prefs.getDecryptedPref("user_token"),
                                CreateSeriesRequest(nom.nomenclatureGuid, series.seriesNumber, series.seriesExpiration))
                                .enqueue(object : Callback<SeriesRefDto> {
                                    override fun onResponse(call: Call<SeriesRefDto>, response: Response<SeriesRefDto>) {
                                        // A reply without a GUID and a failed request both fall
                                        // back to the first lookup reply, so the quantity dialog
                                        // opens in every case.
                                        val created = response.takeIf { it.isSuccessful }?.body()
                                        if (created != null && created.seriesGuid.isNotEmpty()) {
                                            dialog?.dismiss()
                                            showQuantityDialog(nom, created.seriesGuid, created.seriesNumber, created.seriesExpiration)
                                        } else {
                                            // Нет guid в ответе — берём из первого ответа
                                            dialog?.dismiss()
                                            showQuantityDialog(nom, series.seriesGuid, series.seriesNumber, series.seriesExpiration)
                                        }
                                    }
                                    override fun onFailure(call: Call<SeriesRefDto>, t: Throwable) {
                                        // Не удалось создать — используем данные из первого ответа
                                        dialog?.dismiss()
                                        showQuantityDialog(nom, series.seriesGuid, series.seriesNumber, series.seriesExpiration)
                                    }
                                })
                        }
                    }
                }
                override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@PackingListActivity, t))
                }
            })
    }

    class PackingLineAdapter(context: Context, private val items: List<PackingLine>) :
        ArrayAdapter<PackingLine>(context, R.layout.item_packing_line, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so the name and both quantity cells are rewritten each
            // time.
            val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_packing_line, parent, false)
            val line = items[position]
            val density = context.resources.displayMetrics.density
            // Both quantity columns are fixed at 56 dp converted to pixels: at density 2.0 each is
            // 112 px wide.
            val cellPx = (56 * density).toInt()
            v.findViewById<TextView>(R.id.textQty).layoutParams.width = cellPx
            v.findViewById<TextView>(R.id.textPackedQty).layoutParams.width = cellPx
            v.findViewById<TextView>(R.id.textName).text = line.displayName
            // The first cell holds the ordered quantity and the second the quantity already
            // packed.
            v.findViewById<TextView>(R.id.textQty).text = PackingLine.formatQty(line.dto.quantity)
            v.findViewById<TextView>(R.id.textPackedQty).text = PackingLine.formatQty(line.packedByGuid)
            return v
        }
    }

    fun showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (state) {
            // Leaving an order clears it and shows the cached order list without reloading it.
            State.BOXES -> { state = State.SELECT_ORDER; order = null; showOrders() }
            // Leaving a box reloads the packing list, and the reply redraws the box list because
            // state is already BOXES.
            State.BOX_ITEMS -> { state = State.BOXES; box = null; loadPackingList() }
            State.SELECT_ORDER -> super.onBackPressed()
        }
    }
}
