/*
 * Lists the current warehouse's assembly orders that are awaiting shipment. onCreate builds the
 * views, shows a progress state and starts loadOrders. onResume reloads whenever no request is in
 * flight. loadOrders fetches orders through ApiClient for the chosen warehouse and keeps only
 * those awaiting shipment, or shows an empty, error or failure state with a retry. The shared
 * loading flag stops overlapping requests, and showList switches between the list and stateView.
 */
package com.renvotro.tsd

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.prefs.AppPreferences
import app.scan.input.DialogUtils
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AssemblyOrderDto
import com.renvotro.tsd.net.AssemblyOrdersResponse
import com.renvotro.tsd.scan.BaseScanActivity2
import widgets.ActivityReadyToShipOrdersBinding
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReadyToShipOrdersActivity : BaseScanActivity2() {

    private lateinit var binding: ActivityReadyToShipOrdersBinding
    private lateinit var prefs: AppPreferences
    private lateinit var apiClient: ApiClient

    /**
     * Set only while a request is pending and cleared in both callbacks, so loadOrders runs at
     * most one request at a time.
     */
    private var loading = false
    var orders: List<AssemblyOrderDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadyToShipOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.titleText.text = getString(R.string.ready_to_ship_title)
        updateHeaderViews()

        binding.listView.adapter = orderAdapter
        binding.listView.onItemClickListener = ItemClickRouter(this, 18)

        showList(false)
        binding.stateView.showProgress(getString(R.string.ready_to_ship_loading))
        loadOrders()
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreate, so loading is already true from the first request and no
        // second request starts; later resumes refresh the list.
        if (!loading) loadOrders()
    }

    override fun processBarcode(barcode: String) {}

    private fun loadOrders() {
        val warehouseGuid = prefs.warehouseGuid
        if (warehouseGuid.isEmpty()) {
            showList(false)
            binding.stateView.showInfo(getString(R.string.state_empty_generic),
                getString(R.string.ready_to_ship_empty))
            return
        }
        // Checked after the warehouse check, so a missing warehouse still shows the empty message
        // even while a request is pending.
        if (loading) return
        loading = true

        val type = if (prefs.isWarehouseAddressed) "ADDRESSED" else "UNADDRESSED"
        apiClient.createService().getAssemblyOrders(
            prefs.getDecryptedPref("user_token"), warehouseGuid, type
        ).enqueue(object : Callback<AssemblyOrdersResponse> {
            override fun onResponse(call: Call<AssemblyOrdersResponse>, response: Response<AssemblyOrdersResponse>) {
                // Cleared first so that retry or a later onResume can start a new request.
                loading = false
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val list = if (prefs.isWarehouseAddressed) body.addressedWarehouses
                               else body.unaddressedWarehouses
                    // Orders in any other state are dropped, so a non-empty response can still end
                    // in the empty message.
                    orders = list.filter { it.state == "awaiting_shipment" }
                    orderAdapter.notifyDataSetChanged()
                    if (orders.isEmpty()) {
                        showList(false)
                        binding.stateView.showInfo(getString(R.string.state_empty_generic),
                            getString(R.string.ready_to_ship_empty))
                    } else {
                        showList(true)
                    }
                } else {
                    showList(false)
                    val err = DialogUtils.serverErrorMessage(
                        this@ReadyToShipOrdersActivity, response.errorBody()?.string())
                    // Retry calls loadOrders again, which the cleared loading flag allows.
                    binding.stateView.showError(err, onRetry = { loadOrders() })
                }
            }

            override fun onFailure(call: Call<AssemblyOrdersResponse>, t: Throwable) {
                loading = false
                showList(false)
                val msg = DialogUtils.errorMessage(this@ReadyToShipOrdersActivity, t)
                binding.stateView.showError(msg, onRetry = { loadOrders() })
            }
        })
    }

    private fun showList(show: Boolean) {
        // stateView is hidden only when the list is shown; when the list is hidden, each caller
        // fills stateView itself.
        if (show) binding.stateView.hide()
        binding.listView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private val orderAdapter = OrderAdapter()

    inner class OrderAdapter : BaseAdapter() {
        // Reads the activity's orders directly, so replacing orders and calling
        // notifyDataSetChanged is enough to refresh the rows.
        override fun getCount(): Int = orders.size
        override fun getItem(i: Int): AssemblyOrderDto = orders[i]
        override fun getItemId(i: Int): Long = i.toLong()

        override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, and every view below is set on each call, so no stale
            // values remain.
            val v = convertView ?: LayoutInflater.from(this@ReadyToShipOrdersActivity)
                .inflate(R.layout.list_item_base, parent, false)
            val o = orders[i]

            // Цвет полосы статуса
            ViewCompat.setBackgroundTintList(v.findViewById<View>(R.id.statusEdge),
                ColorStateList.valueOf(ContextCompat.getColor(this@ReadyToShipOrdersActivity, R.color.state_awaiting_shipment)))

            val badge = v.findViewById<TextView>(R.id.state_badge)
            // Every listed order was filtered to awaiting shipment, so the badge and edge colour
            // are the same on all rows.
            badge.text = getString(R.string.assembly_status_awaiting_shipment).replaceFirstChar { it.titlecase() }
            badge.setTextColor(ContextCompat.getColor(this@ReadyToShipOrdersActivity, R.color.state_awaiting_shipment))

            v.findViewById<TextView>(R.id.primary_text).text = "${o.orderNumber}  ${o.orderDate}"

            // A transfer with a destination name uses the formatted transfer row, a transfer
            // without one uses the bare row, and any other order uses its partner. The item count
            // is then appended, so 3 items gives "(3 поз.)" after that text.
            v.findViewById<TextView>(R.id.secondary_text).text = run {
                val dest = if (o.orderType == "transfer" && o.destinationWarehouseName.isNotEmpty())
                    getString(R.string.transfer_shipment_row, o.destinationWarehouseName)
                else if (o.orderType == "transfer")
                    getString(R.string.transfer_shipment_row_bare)
                else o.partner
                "$dest (${o.items.size} поз.)"
            }

            return v
        }
    }

    companion object
}
