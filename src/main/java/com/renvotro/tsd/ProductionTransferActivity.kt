/*
 * Shows the lines of one production transfer loaded from the server, lets the user enter an
 * accepted quantity for each line, and posts all lines back in one request. onCreate reads the
 * transfer GUID and title from the intent, builds the binding by hand and starts loadItems. A
 * successful load fills items and clears the local quantities map. applyFilter then derives
 * visibleItems, which the adapter draws. sendAccept builds its request from items and quantities,
 * and the loading and sending flags stop overlapping requests of each kind.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import bindings.ActivityProductionTransferBinding
import com.google.android.material.button.MaterialButton
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.ProductionTransferAcceptLine
import com.renvotro.tsd.net.ProductionTransferAcceptRequest
import com.renvotro.tsd.net.ProductionTransferAcceptResponse
import com.renvotro.tsd.net.ProductionTransferItemDto
import com.renvotro.tsd.net.ProductionTransferItemsResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import widgets.HeaderBinding
import app.prefs.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

/**
 * Extends the scan base activity but ignores barcodes; all input comes from tapping rows and
 * entering values in a dialog.
 */
class ProductionTransferActivity : BaseScanActivity2() {
    lateinit var binding: ActivityProductionTransferBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    
    /**
     * Set only while a request is in flight and cleared at the start of its callbacks, so the
     * guards in loadItems, sendAccept, onResume and showQuantityDialog depend on them.
     */
    var loading = false
    var sending = false
    /**
     * Filled from the intent extra; an empty value makes onCreate show the empty state and never
     * load.
     */
    var transferGuid = ""
    var transferTitle = ""
    /** Полный список с сервера. */
    var items: List<ProductionTransferItemDto> = emptyList()
    /** Отфильтрованный список для отображения. */
    var visibleItems: List<ProductionTransferItemDto> = items
    /**
     * Locally entered accepted quantities keyed by rowId; a row with no entry counts as 0.0, and
     * every successful load empties the map.
     */
    val quantities = mutableMapOf<String, Double>()
    /**
     * Reads visibleItems on every call, so any reassignment of that list must be followed by
     * notifyDataSetChanged, as applyFilter does.
     */
    val adapter = object : BaseAdapter() {
        override fun getCount(): Int = visibleItems.size
        override fun getItem(position: Int): Any = visibleItems[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView when the list recycles a row; every text and listener below is
            // set again on each call, so a recycled view never keeps the previous item.
            val view = convertView ?: LayoutInflater.from(this@ProductionTransferActivity)
                .inflate(R.layout.item_production_transfer_line, parent, false)
            val item = visibleItems[position]
            val nameView = view.findViewById<TextView>(R.id.nameView)
            // Converts a 56 dp column width to pixels; at density 2.0 this gives 112 px for both
            // quantity columns.
            val qtyColWidth = (56 * resources.displayMetrics.density).toInt()
            val quantityView = view.findViewById<TextView>(R.id.quantityView).apply { layoutParams.width = qtyColWidth }
            val acceptedView = view.findViewById<TextView>(R.id.acceptedView).apply { layoutParams.width = qtyColWidth }
            // Номенклатура с характеристикой; серия и срок годности — в скобках приглушённым цветом
            val charPart = if (item.characteristic.isNotEmpty()) " [${item.characteristic}]" else ""
            val baseName = item.nomenclatureName + charPart
            val seriesNumber = item.seriesNumber
            val seriesExpiration = item.seriesExpiration
            // With number "S1" and expiration "01.02" the result is "S1 · 01.02"; with only one of
            // them it is that value alone; with neither it is the empty expiration, so seriesPart
            // stays empty.
            val series = if (seriesNumber.isNotEmpty() && seriesExpiration.isNotEmpty()) {
                "$seriesNumber · $seriesExpiration"
            } else if (seriesNumber.isEmpty()) {
                seriesExpiration
            } else {
                seriesNumber
            }
            val seriesPart = if (series.isEmpty()) "" else " ($series)"
            if (seriesPart.isEmpty()) {
                nameView.text = baseName
            } else {
                // The muted color span starts at baseName.length, so it covers exactly the "
                // (series)" suffix appended after the name.
                val spannable = SpannableStringBuilder(baseName + seriesPart)
                spannable.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this@ProductionTransferActivity, R.color.tsd_text_muted)),
                    baseName.length,
                    baseName.length + seriesPart.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                nameView.text = spannable
            }

            // Заказано и фактически принято (целые — без десятичной части)
            val requiredQty = item.quantity
            // Whole values print without a decimal part: 5.0 shows "5", while 2.5 fails the
            // round-trip check and shows "2.5".
            quantityView.text = if (requiredQty == requiredQty.toLong().toDouble()) requiredQty.toLong().toString() else "$requiredQty"
            val acceptedQty = getAcceptedQuantity(item)
            acceptedView.text = if (acceptedQty == acceptedQty.toLong().toDouble()) acceptedQty.toLong().toString() else "$acceptedQty"
            // По нажатию на ячейку — открыть ввод количества
            val onRowClick = ActionClickListener(this@ProductionTransferActivity, item, 3)
            nameView.setOnClickListener(onRowClick)
            quantityView.setOnClickListener(onRowClick)
            acceptedView.setOnClickListener(onRowClick)
            return view
        }
    }

    /** Фильтр выключен — показываем все строки; включён — только строки, где принято меньше заказанного. */
    fun applyFilter() {
        val filterButton = binding.filterButton as MaterialButton
        // The filter works only while the button is both visible and checked. The 0.001 margin
        // treats near-equal values as complete: accepted 2.9995 against 3 gives 3.0005, which is
        // not below 3, so the row is hidden. Accepted 2.99 gives 2.991 and stays shown.
        visibleItems = if (filterButton.visibility == View.VISIBLE && filterButton.isChecked) {
            items.filter { getAcceptedQuantity(it) + 0.001 < it.quantity }
        } else {
            items
        }
        adapter.notifyDataSetChanged()
    }

    /** "Заказано" — то, что пришло с сервера; "Принято" — локальное значение (пока не отправили на сервер). */
    fun getAcceptedQuantity(item: ProductionTransferItemDto): Double {
        // Reads only the local map and never the server data, so the value is 0.0 until the user
        // enters one.
        return quantities[item.rowId] ?: 0.0
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflates the layout itself and assembles the binding from looked-up children; each
        // required child that is absent throws with its resource name before setContentView runs.
        val contentView = layoutInflater.inflate(R.layout.activity, null, false)

        // Обязательные view макета; при отсутствии — исключение с именем ресурса
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + contentView.resources.getResourceName(id))

        val filterButton = ViewBindings.findChildViewById<MaterialButton>(contentView, R.id.filterButton)
            ?: missingView(R.id.filterButton)
        val acceptButton = ViewBindings.findChildViewById<Button>(contentView, R.id.acceptButton)
            ?: missingView(R.id.acceptButton)
        val headerView = ViewBindings.findChildViewById<View>(contentView, R.id.header)
            ?: missingView(R.id.header)
        HeaderBinding.bind(headerView)
        val listView = ViewBindings.findChildViewById<ListView>(contentView, R.id.listView)
            ?: missingView(R.id.listView)
        val stateView = ViewBindings.findChildViewById<TsdStateView>(contentView, R.id.stateView)
            ?: missingView(R.id.stateView)
        val titleView = ViewBindings.findChildViewById<TextView>(contentView, R.id.titleView)
            ?: missingView(R.id.titleView)
        // The inflated root must be a LinearLayout, or the cast throws.
        val root = contentView as LinearLayout
        binding = ActivityProductionTransferBinding(root, filterButton, acceptButton, listView, stateView, titleView)
        setContentView(root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        // Absent extras become empty strings; the title falls back to a generic string, and an
        // empty GUID takes the early-return branch below.
        transferGuid = intent.getStringExtra("transfer_guid").orEmpty()
        transferTitle = intent.getStringExtra("transfer_title").orEmpty()

        val headerTitle = if (transferTitle.isNotEmpty()) transferTitle else getString(R.string.transfer)
        (binding.titleView as TextView).text = headerTitle
        updateHeaderViews()

        (binding.listView as ListView).adapter = adapter
        (binding.listView as ListView).setOnItemClickListener(ItemClickRouter(this, 17))

        binding.acceptButton.setOnClickListener(TransferClickListener(this, 0))
        (binding.filterButton as MaterialButton).setOnClickListener(TransferClickListener(this, 1))

        if (transferGuid.isEmpty()) {
            binding.stateView.showInfo(
                getString(R.string.state_empty_generic),
                getString(R.string.transfer_nothing_message)
            )
            setContentVisible(false)
            return
        }

        // Hides the list, filter and accept button, and shows progress until the first load
        // callback replaces it.
        setContentVisible(false)
        binding.stateView.showProgress(getString(R.string.production_transfer_loading))
        loadItems()
    }

    override fun onResume() {
        super.onResume()
        // On first start onCreate has already set loading, so this call is skipped. Later resumes
        // reload the transfer, and a successful reload resets all entered quantities.
        if (!loading && !sending && transferGuid.isNotEmpty()) {
            loadItems()
        }
    }

    /**
     * Intentionally empty: scanned barcodes have no effect on this screen.
     */
    override fun processBarcode(barcode: String) {
        // Не используется в этой активности
    }

    fun loadItems() {
        // Drops the call while a load is pending; both callbacks clear the flag before their
        // isFinishing check, so a later retry can run.
        if (loading) return
        loading = true
        apiClient.createService().getProductionTransferItems(prefs.getDecryptedPref("user_token"), transferGuid).enqueue(object : Callback<ProductionTransferItemsResponse> {
            override fun onResponse(
                call: Call<ProductionTransferItemsResponse>,
                response: Response<ProductionTransferItemsResponse>
            ) {
                loading = false
                if (isFinishing) return
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    items = body.items
                    // Clears local entries because the new items may differ; all accepted values
                    // restart at 0.
                    quantities.clear()
                    if (items.isEmpty()) {
                        binding.stateView.showInfo(
                            getString(R.string.state_empty_generic),
                            getString(R.string.transfer_nothing_message)
                        )
                        setContentVisible(false)
                    } else {
                        // Re-enables the accept button, which sendAccept disables and which stays
                        // disabled on a 2xx response with a non-accepted status until this reload
                        // succeeds.
                        binding.acceptButton.isEnabled = true
                        applyFilter()
                        setContentVisible(true)
                    }
                } else {
                    // A 404 closes the screen with a toast. Other errors show the error state with
                    // a retry that calls loadItems again.
                    if (response.code() == 404) {
                        Toast.makeText(this@ProductionTransferActivity, R.string.transfer_not_found, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        binding.stateView.showError(
                            DialogUtils.serverErrorMessage(this@ProductionTransferActivity, response.errorBody()?.string()),
                            { loadItems() },
                        )
                        setContentVisible(false)
                    }
                }
            }

            override fun onFailure(call: Call<ProductionTransferItemsResponse>, t: Throwable) {
                loading = false
                if (isFinishing) return
                binding.stateView.showError(
                    DialogUtils.errorMessage(this@ProductionTransferActivity, t),
                    { loadItems() },
                )
                setContentVisible(false)
            }
        })
    }

    fun sendAccept() {
        // Blocks double submission and disables the button until a callback re-enables it or the
        // screen finishes.
        if (sending) return
        sending = true
        binding.acceptButton.isEnabled = false

        // Sends every row in items, including rows hidden by the filter; rows never edited go out
        // with quantity 0.0.
        val request = ProductionTransferAcceptRequest(
            transferGuid,
            items.map { item ->
                ProductionTransferAcceptLine(
                    item.rowId,
                    getAcceptedQuantity(item)
                )
            }
        )

        apiClient.createService().postProductionTransferAccept(prefs.getDecryptedPref("user_token"), request)
            .enqueue(object : Callback<ProductionTransferAcceptResponse> {
            override fun onResponse(
                call: Call<ProductionTransferAcceptResponse>,
                response: Response<ProductionTransferAcceptResponse>
            ) {
                sending = false
                if (isFinishing) return
                val body = response.body()
                // Success needs a 2xx response, a body, and that exact status string; any other
                // status falls into the error branch.
                if (response.isSuccessful && body != null && body.status == "Принято") {
                    Toast.makeText(
                        this@ProductionTransferActivity,
                        getString(R.string.transfer_accepted, body.transferNumber),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    // A 409 gets its own duplicate message, and the reload below still runs.
                    if (response.code() == 409) {
                        Toast.makeText(
                            this@ProductionTransferActivity,
                            R.string.transfer_accept_duplicate,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Joins the body's error and errorText with "|", so "E1" and "bad" give
                        // "E1|bad". With no body or an empty error it falls back to the raw error
                        // body text.
                        val errorMessage = body?.takeIf { it.error.isNotEmpty() }?.let {
                            "${it.error}${if (it.errorText.isNotEmpty()) "|${it.errorText}" else ""}"
                        } ?: response.errorBody()?.string()
                        val serverMsg = DialogUtils.serverErrorMessage(this@ProductionTransferActivity, errorMessage)
                        Toast.makeText(this@ProductionTransferActivity, serverMsg, Toast.LENGTH_LONG).show()
                    }
                    // After any non-success response the reload replaces the entered quantities
                    // with fresh server data and an empty map.
                    binding.acceptButton.isEnabled = true
                    loadItems()
                }
            }

            override fun onFailure(call: Call<ProductionTransferAcceptResponse>, t: Throwable) {
                sending = false
                if (isFinishing) return
                // On a network failure no reload happens, so entered quantities stay and the user
                // can press accept again.
                binding.acceptButton.isEnabled = true
                val errorMsg = DialogUtils.errorMessage(this@ProductionTransferActivity, t)
                Toast.makeText(this@ProductionTransferActivity, errorMsg, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The filter and accept button appear only when content is visible and items is non-empty. The
     * state view is hidden only when showing content, so with false it keeps whatever the caller
     * just displayed.
     */
    fun setContentVisible(visible: Boolean) {
        (binding.listView as ListView).visibility = if (visible) View.VISIBLE else View.GONE
        (binding.filterButton as MaterialButton).visibility = if (visible && items.isNotEmpty()) View.VISIBLE else View.GONE
        binding.acceptButton.visibility = if (visible && items.isNotEmpty()) View.VISIBLE else View.GONE
        if (visible) binding.stateView.visibility = View.GONE
    }

    fun showQuantityDialog(item: ProductionTransferItemDto) {
        // Editing is refused while an accept request is pending, so quantities cannot change after
        // the request was built.
        if (sending) return
        val editText = EditText(this).apply {
            // Limits input to digits with a decimal separator and prefills the current accepted
            // value with the cursor at its end.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(DialogUtils.formatNumber(getAcceptedQuantity(item)))
            setSelection(text.length)
            requestFocus()
        }
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(DialogUtils.buildItemLabel(item.nomenclatureName, item.characteristic, item.seriesNumber, item.seriesExpiration))
        builder.setMessage(getString(R.string.transfer_order_qty_hint, DialogUtils.formatNumber(item.quantity)))
        builder.setView(DialogUtils.wrapInScrollView(editText))
        // OK is handled by a separate listener given the field, the item and this activity; Cancel
        // just closes.
        builder.setPositiveButton(android.R.string.ok, DialogActionListener(editText, item, this, 8))
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        // Показываем клавиатуру при открытии
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
        DialogUtils.fitDialogWidth(dialog)
    }
}
