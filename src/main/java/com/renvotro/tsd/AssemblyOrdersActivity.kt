/*
 * Shows the selected warehouse's assembly orders in a list and keeps that list current.
 * loadOrdersHttp fetches orders over HTTP into the shared orders field, which OrderAdapter reads
 * directly and redraws after notifyDataSetChanged. A WebSocket opened in onCreate, and again in
 * onResume if none is open, acts only as a change signal: an orders_update or orders_pending
 * message triggers a fresh HTTP fetch on the main thread. onPause closes the socket and clears
 * pending handler work, while a close or failure of the current socket schedules a retry with a
 * growing delay. monthPicker shows the progress, empty, error and offline states, and setLoading
 * switches between it and the list.
 */
package com.renvotro.tsd

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.prefs.AppPreferences
import com.google.gson.JsonObject
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AssemblyOrderDto
import com.renvotro.tsd.net.AssemblyOrdersResponse
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.net.httpPingIntervalSeconds
import com.renvotro.tsd.scan.BaseScanActivity2
import app.scan.input.DialogUtils
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityAssemblyOrdersBinding

class AssemblyOrdersActivity : BaseScanActivity2() {

    companion object

    internal lateinit var binding: ActivityAssemblyOrdersBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    /**
     * Holds the current socket, which is null while paused or when no URL could be built; the
     * listener compares against it to ignore callbacks from sockets already released or replaced.
     */
    private var webSocket: WebSocket? = null

    // Список всех заказов складов (обновляется по сети)
    var orders: List<AssemblyOrderDto> = emptyList()

    val adapter = OrderAdapter()
    /**
     * Socket callbacks arrive on OkHttp threads, so reloads and retries are posted to this
     * main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Переподключение WebSocket
    private var reconnectDelayMs = 2000L
    /**
     * Clearing the handler first keeps at most one retry queued, and it also drops any reload
     * already posted by handleSocketMessage. Each call doubles the next delay up to 30 s: 2000,
     * 4000, 8000, 16000, then 30000 from then on, until onOpen resets it to 2000.
     */
    private fun scheduleReconnect() = with(handler) {
        removeCallbacksAndMessages(null)
        postDelayed(ScanActivityRunnable(this@AssemblyOrdersActivity, 0), reconnectDelayMs)
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(30_000L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssemblyOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        binding.yearPicker.text = getString(R.string.assembly_orders_title)
        updateHeaderViews()

        binding.dayPicker.adapter = adapter
        binding.dayPicker.onItemClickListener = ItemClickRouter(this, 8)

        // The list stays hidden and monthPicker shows progress until the first response chooses
        // between the list, an empty state or an error.
        setLoading(false)
        binding.monthPicker.showProgress(getString(R.string.loading_orders))
        // Загружаем данные; дальнейшие обновления приходят через WebSocket
        loadOrdersHttp()
        connectWebSocket()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field right after close makes the later onClosed fail the identity check,
        // so pausing queues no retry. Removing the handler callbacks drops any retry or reload
        // still waiting.
        webSocket?.close(1000, "onPause")
        webSocket = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Reconnects only when onPause has released the socket or no socket was created, so the
        // first onResume after a successful onCreate connect does nothing.
        if (webSocket == null) connectWebSocket()
    }

    fun connectWebSocket() {
        // Returns early without a socket when no warehouse is set or the built URL is null. The
        // query carries the warehouse and the address type that matches the preference.
        val wsUrl = (if (prefs.warehouseGuid.isNotEmpty()) {
            val addrType = if (prefs.isWarehouseAddressed) "ADDRESSED" else "UNADDRESSED"
            ProxyWs.url(prefs.serverUrl, "/orders",
                mapOf("warehouse" to prefs.warehouseGuid, "address_type" to addrType),
                prefs.wsToken, prefs.wsProxyUrl, prefs.wsBaseId)
        } else null) ?: return

        Log.d("AssemblyOrders", "WebSocket connect: $wsUrl")

        val wsBuilder = HttpClientFactory.wsBuilder(this).httpPingIntervalSeconds(15)
        val wsClient = wsBuilder.build()
        val request = Request.Builder().url(wsUrl).build()

        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                Log.d("AssemblyOrders", "WebSocket connected")
                // A successful open resets the backoff, so the next outage starts retrying at 2 s
                // again.
                reconnectDelayMs = 2000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleSocketMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and then handled like text frames.
                handleSocketMessage(bytes.utf8())
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("AssemblyOrders", "WebSocket closed: $code $reason")
                // The identity check ignores callbacks from a socket that onPause already released
                // or that a newer connection replaced.
                if (webSocket === this@AssemblyOrdersActivity.webSocket) scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.w("AssemblyOrders", "WebSocket failure: ${t.message}")
                if (webSocket === this@AssemblyOrdersActivity.webSocket) scheduleReconnect()
            }
        })
    }

    /**
     * Runs on an OkHttp thread. Only the type field is read, and the data itself is fetched again
     * over HTTP on the main thread. A message without a type returns early, and malformed JSON is
     * logged and dropped.
     */
    private fun handleSocketMessage(text: String) {
        try {
            val msg = apiClient.gson.fromJson(text, JsonObject::class.java)
            val type = msg.get("type")?.asString ?: return
            if (type == "orders_update" || type == "orders_pending") {
                handler.post { loadOrdersHttp() }
            }
        } catch (e: Exception) { Log.w("AssemblyOrders", "WS parse error: ${e.message}") }
    }

    private fun loadOrdersHttp() {
        val addrType = if (prefs.isWarehouseAddressed) "ADDRESSED" else "UNADDRESSED"

        // An empty warehouse GUID is sent as null. The address type follows the same preference
        // that later picks which list in the response is shown.
        apiClient.createService().getAssemblyOrders(
            token        = prefs.getDecryptedPref("user_token"),
            warehouse    = prefs.warehouseGuid.ifEmpty { null },
            addressType  = addrType,
        ).enqueue(object : Callback<AssemblyOrdersResponse> {
            override fun onResponse(
                call: Call<AssemblyOrdersResponse>,
                response: Response<AssemblyOrdersResponse>
            ) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The response carries lists for both address kinds, and only the one matching
                    // the preference replaces orders; for example, an addressed warehouse shows
                    // addressedWarehouses.
                    orders = if (prefs.isWarehouseAddressed) body.addressedWarehouses else body.unaddressedWarehouses
                    adapter.notifyDataSetChanged()
                    // An empty result keeps the list hidden behind an empty-state message.
                    // Otherwise setLoading(true) hides monthPicker and shows the list.
                    if (orders.isEmpty()) {
                        setLoading(false)
                        binding.monthPicker.showInfo(
                            getString(R.string.state_empty_generic),
                            getString(2131689958)
                        )
                    } else {
                        setLoading(true)
                    }
                } else if (orders.isEmpty()) {
                    // With nothing loaded yet, a failed response becomes a blocking error whose
                    // retry action calls this method again. The error body text, if present, feeds
                    // into the message.
                    val msg = DialogUtils.serverErrorMessage(
                        this@AssemblyOrdersActivity,
                        response.errorBody()?.string()
                    )
                    setLoading(false)
                    binding.monthPicker.showError(msg) { loadOrdersHttp() }
                } else {
                    // Уже есть данные — не блокируем список
                    binding.monthPicker.showInlineMessage(
                    1,
                    getString(R.string.state_offline_note)
                )
                }
            }

            override fun onFailure(call: Call<AssemblyOrdersResponse>, t: Throwable) {
                // Network failures split the same way: a blocking error with retry when nothing is
                // shown yet, otherwise an inline offline note while the current list stays
                // visible.
                if (orders.isEmpty()) {
                    val msg = DialogUtils.errorMessage(this@AssemblyOrdersActivity, t)
                    setLoading(false)
                    binding.monthPicker.showError(msg) { loadOrdersHttp() }
                } else {
                    binding.monthPicker.showInlineMessage(
                    1,
                    getString(R.string.state_offline_note)
                )
                }
            }
        })
    }

    // ─── UI ──────────────────────────────────────────────────────────────────

    fun setLoading(loading: Boolean) {
        // Passing true hides monthPicker and shows the list. Passing false only hides the list and
        // leaves monthPicker in whatever state the caller sets next.
        if (loading) {
            binding.monthPicker.hide()
        }
        binding.dayPicker.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * A transfer shows its destination through a formatted string when the name is known, and a
     * fixed transfer label otherwise. Any other order type shows the partner.
     */
    fun describeOrder(dto: AssemblyOrderDto): String =
        if (dto.orderType == "transfer" && dto.destinationWarehouseName.isNotEmpty())
            getString(2131690320, dto.destinationWarehouseName)
        else if (dto.orderType == "transfer")
            getString(R.string.transfer_shipment_row_bare)
        else dto.partner

    inner class OrderAdapter : BaseAdapter() {
        /**
         * The adapter reads orders live, so its count and items follow the latest reassignment
         * once notifyDataSetChanged runs.
         */
        override fun getCount() = orders.size
        override fun getItem(pos: Int) = orders[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        /** Возвращает Triple( текст статуса, цвет текста, цвет фона ) */
        private fun stateStyle(state: String, status: String): Triple<String, Int, Int> =
            when (state) {
                "awaiting_picking"   -> Triple(getString(2131689512), 2131034776, 2131034777)
                "awaiting_documents" -> Triple(getString(2131689509), 2131034774, 2131034775)
                "awaiting_shipment"  -> Triple(getString(2131689510), 2131034778, 2131034779)
                "in_progress"        -> Triple(getString(2131689511), 2131034782, 2131034783)
                else                 -> Triple(status, 2131034784, 2131034785)
            }

        /**
         * Reuses the recycled row when one is passed and otherwise inflates a new one. Every field
         * is rewritten on each call, so a reused row keeps nothing from its previous order.
         */
        override fun getView(pos: Int, v: View?, parent: ViewGroup?): View {
            val view = v ?: LayoutInflater.from(this@AssemblyOrdersActivity).inflate(
                R.layout.widget_location_versatile, parent, false
            )
            val dto = orders[pos]
            // Кромка карточки окрашивается в цвет состояния заказа
            val statusEdge = view.findViewById<View>(2131231220)
            val txtStatus   = view.findViewById<TextView>(2131231306)
            val txtOrder    = view.findViewById<TextView>(2131231273)
            val txtLocation = view.findViewById<TextView>(2131231311)

            // Each known state maps to a fixed label and color pair, and an unknown state falls
            // back to the raw status text with default colors.
            val scheme = stateStyle(dto.state, dto.status)
            val statusText = scheme.first
            val textColor = scheme.second
            val bgColor = scheme.third

            // The card edge and the status text both take the text color from the scheme.
            ViewCompat.setBackgroundTintList(statusEdge, ColorStateList.valueOf(
                ContextCompat.getColor(this@AssemblyOrdersActivity, textColor)))
            // Only the first character is title-cased, so "picking" becomes "Picking".
            txtStatus.text = statusText.replaceFirstChar { it.titlecase() }
            txtStatus.setTextColor(ContextCompat.getColor(this@AssemblyOrdersActivity, textColor))
            txtOrder.text = "${dto.orderNumber}  ${dto.orderDate}"
            // For example, partner "Alpha" with 3 items gives "Alpha (3 поз.)".
            txtLocation.text = "${describeOrder(dto)} (${dto.items.size} поз.)"
            return view
        }
    }
}
