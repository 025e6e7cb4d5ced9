/*
 * Shows the lines of one assembly order and lets the user raise picked quantities by scanning or
 * by typing them in a dialog. The order lines are loaded from the server using the order GUID
 * passed in the intent. Scans go through processBarcode: GUID labels are looked up by GUID, other
 * barcodes by barcode, and a match adds one unit through pickNomenclature. The shared `lines` list
 * feeds the adapter, the completeness check and the submit payload, and each change to it is
 * followed by notifyDataSetChanged. The `loading` flag makes scans and submits return early while
 * a request is in flight.
 */
package com.renvotro.tsd

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.prefs.AppPreferences
import app.prefs.BadgeCounter
import app.printer2.TsplBuilder
import app.scan.input.DialogUtils
import databinding.ActivityAssemblyItemsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AssemblyItemDto
import com.renvotro.tsd.net.AssemblyRequest
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.OperationResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Order fields and commentRequestPending are public so OpenOrderCommentCallback can read the order
 * and write back the fetched comment and the pending flag.
 */
class AssemblyItemsActivity : BaseScanActivity2() {

    /**
     * Позиция заказа на сборку с набранным количеством.
     */
    class AssemblyLine(val dto: AssemblyItemDto, var picked: Double = 0.0) {

        /**
         * The characteristic is appended in brackets only when it is non-empty, so "Bolt" with
         * "M6" gives "Bolt [M6]" and "Bolt" with an empty characteristic stays "Bolt".
         */
        val displayName: String
            get() {
                val characteristic = if (dto.characteristic.isEmpty()) "" else " [${dto.characteristic}]"
                return dto.nomenclatureName + characteristic
            }

        /**
         * Carries the picked amount, not the ordered quantity, so the request reports what was
         * actually collected.
         */
        fun toOperationItem() = OperationItem(dto.nomenclatureGuid, dto.characteristicGuid, picked)

        companion object {
            // A value with no fractional part prints without ".0", so 3.0 becomes "3" while 2.5
            // stays "2.5".
            fun formatQty(qty: Double): String =
                if (qty == qty.toLong().toDouble()) qty.toLong().toString() else qty.toString()
        }
    }

    /**
     * Адаптер списка с фиксированной шириной колонок количества.
     */
    class AssemblyLineAdapter(context: Context, private val items: List<AssemblyLine>) :
        ArrayAdapter<AssemblyLine>(context, R.layout.list_item_3col, items) {

        /**
         * Converts 56 dp to pixels once per adapter, so at density 2.0 both quantity columns are
         * 112 px wide.
         */
        private val qtyWidthPx = (56 * context.resources.displayMetrics.density).toInt()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.list_item_3col, parent, false)

            val line = items[position]

            // The width is forced on every bind, whether the row is new or recycled, so the
            // ordered and picked columns line up in every row.
            listOf(R.id.item_quantity, R.id.item_picked).forEach { id ->
                view.findViewById<TextView>(id).apply {
                    val lp = layoutParams
                    lp.width = qtyWidthPx
                    layoutParams = lp
                }
            }

            view.findViewById<TextView>(R.id.item_name).text = line.displayName
            view.findViewById<TextView>(R.id.item_quantity).text = AssemblyLine.formatQty(line.dto.quantity)
            view.findViewById<TextView>(R.id.item_picked).text = AssemblyLine.formatQty(line.picked)

            return view
        }
    }

    lateinit var binding: ActivityAssemblyItemsBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * The adapter is built on this same list instance, so edits made here appear only after
     * notifyDataSetChanged.
     */
    private val lines = mutableListOf<AssemblyLine>()
    lateinit var lineAdapter: AssemblyLineAdapter

    var orderGuid = ""
    var orderTitle = ""
    /**
     * True while an order load, nomenclature lookup or submit is outstanding.
     */
    private var loading = false

    /** Комментарий к заказу (из интента, обновляется с сервера). */
    var orderComment: String? = null

    /** Идёт ли загрузка комментария к заказу. */
    var commentRequestPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssemblyItemsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        // Missing GUID and title extras become empty strings, while a missing comment stays null.
        orderGuid = intent.getStringExtra("order_guid").orEmpty()
        orderTitle = intent.getStringExtra("order_title").orEmpty()
        orderComment = intent.getStringExtra("order_comment")

        binding.orderTitleView.text = getString(R.string.assembly_order_caption, orderTitle)
        binding.orderTitleView.isClickable = true
        val ripple = TypedValue()
        // Uses the theme's selectable background so the clickable title gives touch feedback; if
        // the attribute does not resolve, the background is left as is.
        if (theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            binding.orderTitleView.setBackgroundResource(ripple.resourceId)
        }
        // Переход к комментарию заказа.
        binding.orderTitleView.setOnClickListener(AssemblyItemsClickListener(this, 0))

        updateHeaderViews()

        binding.submitButton.text = getString(R.string.assembly_submit)

        lineAdapter = AssemblyLineAdapter(this, lines)
        binding.listView.adapter = lineAdapter
        binding.listView.setOnItemClickListener { _, _, position, _ ->
            showQuantityDialog(position)
        }

        binding.submitButton.setOnClickListener(AssemblyItemsClickListener(this, 1))

        // Set before the request so scans and submits are ignored until the order lines arrive.
        setLoading(true)
        apiClient.createService().getAssemblyOrderItems(prefs.getDecryptedPref("user_token"), orderGuid)
            .enqueue(object : Callback<List<AssemblyItemDto>> {
            override fun onResponse(
                call: Call<List<AssemblyItemDto>>,
                response: Response<List<AssemblyItemDto>>,
            ) {
                setLoading(false)
                val items = response.body()
                if (response.isSuccessful && items != null) {
                    lines.clear()
                    // Each line starts from the picked amount returned by the server, so progress
                    // already stored there is shown rather than zero.
                    lines.addAll(items.map { AssemblyLine(it, it.picked) })
                    lineAdapter.notifyDataSetChanged()
                    showInfoState(getString(R.string.scan_hint))
                } else {
                    showErrorState(DialogUtils.serverErrorMessage(this@AssemblyItemsActivity, response.errorBody()?.string()))
                }
            }

            override fun onFailure(call: Call<List<AssemblyItemDto>>, t: Throwable) {
                setLoading(false)
                showErrorState(DialogUtils.errorMessage(this@AssemblyItemsActivity, t))
            }
        })
    }

    /**
     * Lookups run one at a time: a scan that arrives while another request is in flight is
     * dropped, not queued.
     */
    override fun processBarcode(barcode: String) {
        if (loading) return

        // When sendBarcode returns true, the scan is not looked up here.
        if (sendBarcode(barcode)) return

        // A parsed label skips the barcode search, and its first component is sent as the
        // nomenclature GUID.
        val parsed = TsplBuilder.parseNomenclatureBarcode(barcode)
        if (parsed != null) {
            // Этикетка номенклатуры — запрос по GUID.
            setLoading(true)
            apiClient.createService().getNomenclatureByGuid(prefs.getDecryptedPref("user_token"), parsed.first)
                .enqueue(object : Callback<NomenclatureDto> {
                    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                        setLoading(false)
                        val item = response.body()
                        // A successful reply with an empty nomenclature GUID is treated the same
                        // as not found.
                        if (response.isSuccessful && item != null && item.nomenclatureGuid.length > 0) {
                            pickNomenclature(item)
                        } else {
                            showToast(getString(R.string.scan_not_found, parsed.first))
                        }
                    }

                    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                        setLoading(false)
                        showToast(DialogUtils.errorMessage(this@AssemblyItemsActivity, t))
                    }
                })
            return
        }

        // Прочие штрихкоды — поиск на сервере.
        setLoading(true)
        apiClient.createService().getNomenclature(prefs.getDecryptedPref("user_token"), barcode)
            .enqueue(object : Callback<NomenclatureDto> {
                override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
                    setLoading(false)
                    val item = response.body()
                    if (response.isSuccessful && item != null && item.nomenclatureGuid.length > 0) {
                        pickNomenclature(item)
                    } else {
                        showToast(getString(R.string.scan_not_found, barcode))
                    }
                }

                override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
                    setLoading(false)
                    showToast(DialogUtils.errorMessage(this@AssemblyItemsActivity, t))
                }
            })
    }

    /** Собираем 1 единицу найденной номенклатуры (по штрихкоду). */
    private fun pickNomenclature(item: NomenclatureDto) {
        // A line matches on the same nomenclature, and a line with an empty characteristic GUID
        // accepts any characteristic. The first pass prefers lines still short of their quantity.
        // For example, with quantities 2 and 3 and picked 2 and 0, the second line is chosen. Only
        // when every match is full does the fallback take the first match, so over-picking
        // accumulates there.
        val line = lines.firstOrNull {
            it.dto.nomenclatureGuid == item.nomenclatureGuid &&
                (it.dto.characteristicGuid.isEmpty() || it.dto.characteristicGuid == item.characteristicGuid) &&
                it.picked < it.dto.quantity
        } ?: lines.firstOrNull {
            it.dto.nomenclatureGuid == item.nomenclatureGuid &&
                (it.dto.characteristicGuid.isEmpty() || it.dto.characteristicGuid == item.characteristicGuid)
        }

        if (line == null) {
            showToast(getString(R.string.assembly_item_not_found, item.nomenclatureName))
            return
        }

        // Each scan adds exactly one unit, whatever the line's unit of measure.
        line.picked += 1.0
        lineAdapter.notifyDataSetChanged()
        showInfoState("${item.nomenclatureName}: ${AssemblyLine.formatQty(line.picked)} / ${AssemblyLine.formatQty(line.dto.quantity)}")

        if (prefs.isAskQtyAfterScan) {
            val position = lines.indexOf(line)
            if (position >= 0) {
                // Posting to the list view queue opens the dialog after the current scan handling
                // and list refresh finish.
                binding.listView.post { showQuantityDialog(position) }
            }
        }

        // With ask-after-scan enabled, auto-submit is left to the dialog's OK handler, so it never
        // fires before the user confirms the quantity.
        if (!prefs.isAskQtyAfterScan && lines.isNotEmpty() && isAssemblyComplete()) {
            submitAssembly()
        }
    }

    /** Все ли позиции заказа набраны полностью. */
    private fun isAssemblyComplete(): Boolean =
        lines.isNotEmpty() && lines.all { it.picked >= it.dto.quantity }

    /**
     * Each call also hides the state view, so a message from an earlier step is cleared when a
     * request starts or ends.
     */
    private fun setLoading(isLoading: Boolean) {
        loading = isLoading
        binding.stateView.hide()
        binding.submitButton.isEnabled = !isLoading
    }

    fun showQuantityDialog(position: Int) {
        // A position no longer in the list is ignored, for example a posted dialog request after
        // the lines were cleared.
        val line = lines.getOrNull(position) ?: return

        val layout = EditText(this).apply {
            // Allows decimals but no minus sign, so fractional amounts can be typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(AssemblyLine.formatQty(line.picked))
            setSelection(text.length)
            requestFocus()
        }

        MaterialAlertDialogBuilder(this).apply {
            setTitle(line.displayName)
            setTitle(R.string.scan_qty_title)
            setView(layout)
            setPositiveButton(android.R.string.ok) { _, _ ->
                line.picked = (layout.text.toString().toDoubleOrNull() ?: line.picked).coerceAtLeast(0.0)
                lineAdapter.notifyDataSetChanged()
                if (!prefs.isAskQtyAfterScan && lines.isNotEmpty() && isAssemblyComplete()) {
                    submitAssembly()
                }
            }
            setNegativeButton(android.R.string.cancel, null)
            create().apply {
                // Asks for the keyboard to show as soon as the dialog opens, so the user can type
                // without tapping the field.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }.show()
        }
    }

    fun submitAssembly() {
        if (loading) return

        // Only lines with a positive picked amount are sent, so picked values 0 and 2 produce a
        // one-item request.
        val filledItems = lines.filter { it.picked > 0.0 }.map { it.toOperationItem() }
        if (filledItems.isEmpty()) {
            showToast(getString(R.string.scan_empty))
            return
        }

        // The flag is set directly, which blocks scans and repeat submits without clearing the
        // state view.
        setButtonLoading(binding.submitButton, true)
        loading = true
        apiClient.createService().postAssembly(
            prefs.getDecryptedPref("user_token"),
            AssemblyRequest(orderGuid, filledItems),
        ).enqueue(object : Callback<OperationResponse> {
            override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
                setButtonLoading(binding.submitButton, false)
                loading = false
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    BadgeCounter.invalidateTab(this@AssemblyItemsActivity, 2)
                    Toast.makeText(this@AssemblyItemsActivity,
                        getString(R.string.assembly_submit_success, result.shipmentNumber),
                        Toast.LENGTH_LONG).show()
                    // Clearing the list after success prevents isAssemblyComplete from triggering
                    // a resubmission.
                    lines.clear()
                    lineAdapter.notifyDataSetChanged()
                    // The success text stays in the state view after the toast disappears.
                    showWarningState(getString(R.string.assembly_submit_success, result.shipmentNumber))
                } else {
                    showErrorState(DialogUtils.serverErrorMessage(this@AssemblyItemsActivity, response.errorBody()?.string()))
                }
            }

            override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
                setButtonLoading(binding.submitButton, false)
                setLoading(false)
                showErrorState(DialogUtils.errorMessage(this@AssemblyItemsActivity, t))
            }
        })
    }

    /** Progress in the state view while the order's comment is fetched. */
    fun showProgress(message: String) = binding.stateView.showProgress(message)

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val DEFAULT_CODE = 0

        /**
         * Wraps the reason in the comment-load-error string and shows it as a long toast;
         * OpenOrderCommentCallback uses this for both server and network failures.
         */
        fun showCommentError(activity: AssemblyItemsActivity, reason: String) {
            activity.showToast(activity.getString(R.string.order_comment_load_error, reason))
        }
    }

}
