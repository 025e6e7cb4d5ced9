/*
 * Lets the user pick a warehouse, either from a list loaded over the API or by scanning a "store:"
 * barcode, and stores the choice in preferences before returning to MenuActivity. onCreate builds
 * the view binding by hand, sets the title by production mode and starts refreshWarehouses. The
 * request fills a WarehouseAdapter with the list filtered by mode. setLoading switches between the
 * list and the state view that shows progress, errors with retry, and the empty message. The
 * warehouses field feeds both the adapter and barcode lookup, so a scan before the first
 * successful load finds nothing.
 */
package com.renvotro.tsd

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.viewbinding.ViewBindings
import app.prefs.TsdPrefs
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.WarehouseDto
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.errorMessage
import app.scan.input.filterWarehousesByMode
import widgets.WarehouseBinding
import widgets.SharedLayoutBinding

class WarehouseActivity : BaseScanActivity2() {
    lateinit var binding: WarehouseBinding
    lateinit var prefs: TsdPrefs
    lateinit var apiClient: ApiClient

    /**
     * Replaced on each successful response, and stays empty until then.
     */
    var warehouses: List<WarehouseDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_warehouse, null, false)
        // Views are looked up by hand; a missing one aborts with its resource name.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        val header = ViewBindings.findChildViewById<View>(root, R.id.header) ?: missingView(R.id.header)
        SharedLayoutBinding.bind(header)
        val listView = ViewBindings.findChildViewById<ListView>(root, R.id.listView) ?: missingView(R.id.listView)
        val stateView = ViewBindings.findChildViewById<TsdStateView>(root, R.id.stateView) ?: missingView(R.id.stateView)
        val titleView = ViewBindings.findChildViewById<TextView>(root, R.id.titleView) ?: missingView(R.id.titleView)
        // The root is cast to LinearLayout because the binding takes one, so another root type
        // throws here.
        val layout = root as LinearLayout
        binding = WarehouseBinding(layout, listView, stateView, titleView)
        setContentView(layout)

        prefs = TsdPrefs(this)
        apiClient = ApiClient(prefs)
        binding.titleView.text = getString(
            if (prefs.isProduction()) {
                R.string.title_select_bases_production
            } else {
                R.string.title_select_bases
            }
        )
        updateHeaderViews()
        binding.listView.onItemClickListener = ItemClickRouter(this, kind = 22)
        refreshWarehouses()
    }

    /**
     * Only barcodes with the "store:" prefix are handled here, and all others go to the base
     * handler.
     */
    override fun processBarcode(barcode: String) {
        if (!barcode.startsWith("store:")) {
            super.processBarcode(barcode)
            return
        }
        val guid = barcode.removePrefix("store:")
        // For "store:ABC" the GUID "ABC" is matched without regard to case.
        val wh = warehouses.firstOrNull { it.warehouseGuid.equals(guid, ignoreCase = true) }
        if (wh == null) {
            // An unknown GUID only shows a toast, and no selection is stored.
            Toast.makeText(this, getString(R.string.warehouse_qr_unknown), Toast.LENGTH_LONG).show()
            return
        }
        selectWarehouse(wh)
    }

    fun refreshWarehouses() {
        // Hides the list and lets the state view fill the screen before the progress message is
        // shown.
        setLoading(false)
        binding.stateView.showProgress(if (prefs.isProduction()) getString(R.string.progress_loading_production_warehouses) else getString(R.string.loading_warehouses))

        apiClient.createService().getWarehouses(
            token = prefs.getDecryptedPref("user_token"),
            mode = if (prefs.isProduction()) "production" else null
        ).enqueue(object : Callback<List<WarehouseDto>> {
            override fun onResponse(
                call: Call<List<WarehouseDto>>,
                response: Response<List<WarehouseDto>>
            ) {
                val data = response.body()
                // A failed HTTP status or an empty body shows the parsed error body, with a retry
                // action that runs refreshWarehouses again.
                if (!response.isSuccessful || data == null) {
                    setLoading(false)
                    binding.stateView.showError(getString(R.string.warehouse_load_error, apiClient.parseError(response.errorBody()?.string()))) { refreshWarehouses() }
                    return
                }
                val showProduction = prefs.isProduction()
                // The production flag is read again when the response arrives, and the same flag
                // picks the empty-list message below.
                warehouses = filterWarehousesByMode(data, showProduction)
                binding.listView.adapter = WarehouseAdapter(warehouses)
                if (warehouses.isEmpty()) {
                    setLoading(false)
                    binding.stateView.showInfo(
                        title = getString(R.string.state_empty_generic),
                        message = getString(
                            if (showProduction) R.string.no_production_warehouses_message else R.string.no_receipt_warehouses_message
                        )
                    )
                } else {
                    // Only a non-empty list makes the list visible and hides the state view.
                    setLoading(true)
                }
            }

            // Network or conversion failures show the error with the same retry action.
            override fun onFailure(call: Call<List<WarehouseDto>>, t: Throwable) {
                setLoading(false)
                binding.stateView.showError(getString(R.string.warehouse_load_error, errorMessage(this@WarehouseActivity, t))) { refreshWarehouses() }
            }
        })
    }

    fun selectWarehouse(wh: WarehouseDto) {
        // Each key is written through its own edit and apply, and "warehouse_addressed" is true
        // for any addressMode other than "none".
        prefs.prefs.edit().putString("warehouse_guid", wh.warehouseGuid).apply()
        prefs.prefs.edit().putString("warehouse_name", wh.warehouseName).apply()
        prefs.prefs.edit().putBoolean("warehouse_addressed", wh.addressMode != "none").apply()
        prefs.prefs.edit().putString("warehouse_unit_name", wh.unitName).apply()

        // CLEAR_TOP closes screens above an existing MenuActivity in the task, and finish also
        // removes this screen, so back does not return here.
        startActivity(Intent(this, MenuActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        })
        finish()
    }

    /**
     * true hides the state view, shows the list and shrinks the state view to wrap content, while
     * false hides the list and stretches the state view to full height.
     */
    fun setLoading(isLoading: Boolean) {
        if (isLoading) binding.stateView.hide()
        binding.listView.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.stateView.layoutParams?.height = if (isLoading) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
    }

    inner class WarehouseAdapter(items: List<WarehouseDto>) : BaseAdapter() {
        /**
         * toList copies the items, so the adapter's rows are fixed when it is created.
         */
        private val rows = items.toList()

        override fun getCount(): Int = rows.size
        override fun getItem(position: Int): Any = rows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused when given, and its texts are overwritten below.
            val view = convertView ?: LayoutInflater.from(this@WarehouseActivity)
                .inflate(R.layout.item_warehouse, parent, false)
            val item = rows[position]
            view.findViewById<TextView>(R.id.warehouseName).text = item.warehouseName
            // With both flags set, the two labels appear joined by " · ", and with neither set,
            // the modes text is hidden.
            val modes = ArrayList<String>()
            if (item.ordinalReceipt) modes += getString(R.string.warehouse_ordinal_receipt)
            if (item.ordinalShipment) modes += getString(R.string.warehouse_ordinal_shipment)
            view.findViewById<TextView>(R.id.warehouseModes).apply {
                text = modes.joinToString(" · ")
                visibility = if (modes.isEmpty()) View.GONE else View.VISIBLE
            }
            return view
        }
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
