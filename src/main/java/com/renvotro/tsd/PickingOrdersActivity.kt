/*
 * Shows the picking orders for the current warehouse: first from a per-warehouse JSON cache in
 * preferences, then from a Retrofit request, and kept current through a WebSocket. Each fetched
 * list is cached unfiltered, then narrowed by filterOrders to the user's storage areas and
 * executor. showOrders then attaches a fresh adapter that reads the orders field. The socket is
 * opened in onCreate and onResume and closed in onPause. A failure or close posts a delayed
 * PickingOrdersRunnable on the main-thread handler with a growing delay, and onPause clears that
 * handler.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.gson.JsonObject
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.PlacementOrderDto
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.net.httpPingIntervalSeconds
import com.renvotro.tsd.scan.BaseScanActivity2
import databinding.ActivityPickingOrdersBinding
import app.scan.input.TsdHelpers
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.prefs.TsdPrefs
import java.net.URI

class PickingOrdersActivity : BaseScanActivity2() {

    lateinit var binding: ActivityPickingOrdersBinding
    private lateinit var prefs: TsdPrefs
    private lateinit var apiClient: ApiClient
    /**
     * The current, already filtered list that the adapter reads on every getCount and getView
     * call; loadOrders replaces it as a whole rather than editing it.
     */
    var orders = listOf<PlacementOrderDto>()
    private val handler = Handler(Looper.getMainLooper())
    private var webSocket: WebSocket? = null
    /**
     * Wait before the next PickingOrdersRunnable: it starts at 2000 ms, doubles with each
     * scheduled attempt up to 30000 ms, and goes back to 2000 ms once a socket opens.
     */
    private var reconnectDelayMs = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPickingOrdersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = TsdPrefs(this)
        apiClient = ApiClient(prefs)

        binding.titleText.text = getString(R.string.picking_orders_title)

        updateHeaderViews()
        binding.ordersList.onItemClickListener = ItemClickRouter(this, 13)

        // Кэша нет — показать индикатор загрузки
        if (loadCachedOrders().isEmpty()) {
            // The cache is read here only to test whether it is empty; when it is, the list is
            // hidden and the progress view stays until loadOrders answers.
            setLoading(false)
            binding.stateView.showProgress(getString(R.string.loading_orders))
        }

        loadOrders()
        connectWebSocket()

    }

    override fun onResume() {
        super.onResume()
        loadOrders()
        // onCreate has already connected on first start, so this check keeps the first onResume
        // from opening a second socket; after onPause has nulled the field, this connects again.
        if (webSocket == null) connectWebSocket()
    }

    override fun onPause() {
        super.onPause()
        webSocket?.close(1000, "onPause")
        // Nulling the field before the close callback arrives makes the listener's identity check
        // ignore this socket, so a deliberate close schedules nothing.
        webSocket = null
        // Drops any pending delayed runnable along with reloads or updates that socket messages
        // have posted.
        handler.removeCallbacksAndMessages(null)
    }

    private fun loadOrders() {
        // Показать кэш сразу — фильтрация по локальным настройкам
        val cached = filterOrders(loadCachedOrders())
        if (cached.isNotEmpty()) {
            orders = cached
            showOrders()
        }

        // Empty preference values are passed as null rather than as empty strings; storage area
        // GUIDs go as one comma-joined value.
        val warehouseGuid = prefs.warehouseGuid.ifEmpty { null }
        val storageGuids = prefs.getStorageAreaGuids().joinToString(",").ifEmpty { null }
        val executorGuid = prefs.userGuid.ifEmpty { null }
        val userToken = prefs.getDecryptedPref("user_token")

        apiClient.createService().getPickingOrders(userToken, warehouseGuid, storageGuids, executorGuid)
            .enqueue(object : Callback<List<PlacementOrderDto>> {
                override fun onFailure(call: Call<List<PlacementOrderDto>>, t: Throwable) {
                    // При ошибке — если список пуст, показать ошибку, иначе оставить старые данные
                    if (orders.isEmpty()) {
                        val message = TsdHelpers.errorMessage(this@PickingOrdersActivity, t)
                        setLoading(false); binding.stateView.showError(message) { loadOrders() }
                    } else {
                        binding.stateView.showInlineMessage(1, getString(R.string.state_offline_note))
                    }
                }

                override fun onResponse(call: Call<List<PlacementOrderDto>>, response: Response<List<PlacementOrderDto>>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // The full response is cached but only the filtered list is shown, so the
                        // next loadOrders can filter the same cache again under changed storage
                        // areas or user.
                        orders = filterOrders(body)
                        cacheOrders(body)
                        showOrders()
                    } else if (orders.isEmpty()) {
                        val message = TsdHelpers.serverErrorMessage(this@PickingOrdersActivity, response.errorBody()?.string())
                        setLoading(false); binding.stateView.showError(message) { loadOrders() }
                    } else {
                        binding.stateView.showInlineMessage(1, getString(R.string.state_offline_note))
                    }
                }
            })
    }

    fun showOrders() {
        val adapter = OrderAdapter()
        binding.ordersList.adapter = adapter
        // An empty list hides the list view and shows the empty-state info; a non-empty list hides
        // the state view and shows the list.
        if (orders.isEmpty()) {
            setLoading(false)
            binding.stateView.showInfo(
                getString(R.string.state_empty_generic),
                getString(R.string.refresh)
            )
        } else {
            setLoading(true)
        }
    }

    // --- Кэш ---

    private fun loadCachedOrders(): List<PlacementOrderDto> {
        return try {
            // The cache is one JSON object holding an orders array per warehouse key; a missing
            // key, an unreadable string or a wrong shape all give an empty list.
            val root = apiClient.gson.fromJson(prefs.prefs.getString("picking_orders_cache", "{}") ?: "", JsonObject::class.java)
            // An empty warehouse GUID maps to the key "all"; cacheOrders uses the same rule, so
            // reads and writes meet under one key.
            val wk = prefs.warehouseGuid.ifEmpty { "all" }
            val arr = root?.getAsJsonArray(wk) ?: return emptyList()
            apiClient.gson.fromJson(arr, Array<PlacementOrderDto>::class.java).toList()
        } catch (_: Exception) { emptyList() }
    }

    fun cacheOrders(orders: List<PlacementOrderDto>) {
        try {
            val prefsCache = prefs.prefs
            // Only the current warehouse key is overwritten; other warehouses' entries survive
            // when the stored JSON parses, and are lost when it doesn't, because a new empty
            // object is used then.
            val existing = try {
                apiClient.gson.fromJson(prefsCache.getString("picking_orders_cache", "{}") ?: "", JsonObject::class.java)
            } catch (_: Exception) { null } ?: JsonObject()
            val wk = prefs.warehouseGuid.ifEmpty { "all" }
            existing.add(wk, apiClient.gson.toJsonTree(orders))
            prefs.prefs.edit().putString("picking_orders_cache", existing.toString()).apply()
        } catch (_: Exception) {}
    }

    // --- WebSocket ---

    fun connectWebSocket() {
        val baseUrl = prefs.serverUrl
        val path = "/picking"
        // A blank URL, a URL without a host, or no warehouse GUID leaves the socket null, so the
        // next onResume tries again.
        if (baseUrl.isEmpty()) return
        // Адрес сервера без хоста — не подключаться
        val hasHost = try {
            URI(baseUrl).host != null
        } catch (_: Exception) { false }
        if (!hasHost) return
        val warehouseGuid = prefs.warehouseGuid
        if (warehouseGuid.isEmpty()) return

        val params = mutableMapOf("warehouse" to warehouseGuid)
        val areas = prefs.getStorageAreaGuids().takeIf { it.isNotEmpty() }?.joinToString(",")
        if (areas != null) params["storage_areas"] = areas

        // ProxyWs.url can return null, which ends the connect with no socket stored.
        val wsUrl = ProxyWs.url(baseUrl, path, params, prefs.wsToken, prefs.wsProxyUrl, prefs.wsBaseId) ?: return
        Log.d("PickingOrders", "WebSocket connect: $wsUrl")

        val client = HttpClientFactory.wsBuilder(this).httpPingIntervalSeconds(15).build()
        val request = Request.Builder().url(wsUrl).build()

        // The field is set at once, before the handshake completes, so onResume sees a socket
        // while it is still connecting.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                Log.d("PickingOrders", "WebSocket connected")
                reconnectDelayMs = 2000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleWebSocketMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handleWebSocketMessage(bytes.utf8())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.w("PickingOrders", "WebSocket failure: ${t.message}")
                // OkHttp runs these callbacks off the main thread; a callback from a socket that
                // is no longer current, such as one closed in onPause or replaced by a newer
                // connect, returns here without scheduling anything.
                if (this@PickingOrdersActivity.webSocket !== webSocket) return
                this@PickingOrdersActivity.webSocket = null
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("PickingOrders", "WebSocket closed: $code $reason")
                if (this@PickingOrdersActivity.webSocket !== webSocket) return
                this@PickingOrdersActivity.webSocket = null
                scheduleReconnect()
            }
        })
    }

    private fun handleWebSocketMessage(text: String) {
        try {
            // Messages are JSON objects with a type field; unknown types are ignored, and any
            // parse failure, including a null root, is caught and logged.
            val root = apiClient.gson.fromJson(text, JsonObject::class.java)
            when (root.get("type")?.asString) {
                "picking_pending" -> {
                    // The reload touches views, so it is posted to the main-thread handler instead
                    // of running on the socket thread.
                    handler.post { loadOrders() }
                }
                "picking_update" -> {
                    val itemsArr = root.getAsJsonArray("items")
                    // A missing items array gives an empty list, which is still posted.
                    val dtos = itemsArr?.let {
                        apiClient.gson.fromJson(it, Array<PlacementOrderDto>::class.java)?.toList()
                    } ?: emptyList()
                    handler.post(MultiTaskRunnable(this, 3, dtos))
                }
            }
        } catch (e: Exception) {
            Log.w("PickingOrders", "WS parse error: ${e.message}")
        }
    }

    private fun scheduleReconnect() {
        // Keeps a single pending attempt, but this also discards reloads or updates posted earlier
        // by socket messages.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(PickingOrdersRunnable(this, 0), reconnectDelayMs)
        // The delay used is the value from before doubling, so successive failures wait 2, 4, 8
        // and 16 seconds, then 30 seconds, because 32000 is capped to 30000.
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(30_000L)
    }

    // --- Адаптер списка заказов ---

    private inner class OrderAdapter : BaseAdapter() {
        /**
         * Reads the activity's orders field directly, so a reattached adapter always shows the
         * latest assignment.
         */
        override fun getCount() = orders.size
        override fun getItem(pos: Int) = orders[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when ListView offers one, otherwise inflates a new one.
            val view = convertView ?: LayoutInflater.from(this@PickingOrdersActivity)
                .inflate(R.layout.item_order, parent, false)

            val order = orders[pos]
            val statusEdge = view.findViewById<View>(R.id.statusDot)
            val statusText = view.findViewById<TextView>(R.id.statusText)
            val orderNumber = view.findViewById<TextView>(R.id.orderNumber)
            val orderItems = view.findViewById<TextView>(R.id.orderItems)

            // The third value, the background color, is not used here.
            val (statusLabel, colorRes, _) = stateStyle(order.status)

            ViewCompat.setBackgroundTintList(statusEdge, ColorStateList.valueOf(ContextCompat.getColor(this@PickingOrdersActivity, colorRes)))
            statusText.text = statusLabel.trim()
            statusText.setTextColor(ContextCompat.getColor(this@PickingOrdersActivity, colorRes))

            // The client's number and date win when non-empty; for example, an empty
            // clientOrderNumber falls back to orderNumber.
            val number = order.clientOrderNumber.ifEmpty { order.orderNumber }
            val date = order.clientOrderDate.ifEmpty { order.orderDate }
            orderNumber.text = when (order.clientOrderType) {
                "transfer" -> "$number  $date · ${getString(R.string.movement_type_transfer)}"
                else -> "$number  $date"
            }

            orderItems.text = "${order.itemsCount} поз."
            // The icon is shown only for orders with no executor assigned.
            view.findViewById<ImageView>(R.id.assignedIcon).visibility =
                if (order.executorGuid.isNotEmpty()) View.GONE else View.VISIBLE

            return view
        }

        /**
         * Two server status strings map to localized labels and colors; any other status is shown
         * as is, in the secondary text color.
         */
        private fun stateStyle(status: String): Triple<String, Int, Int> = when (status) {
            "Подготовлено" -> Triple(getString(R.string.status_completed), R.color.status_completed, R.color.status_completed_bg)
            "В работе"     -> Triple(getString(R.string.status_in_progress), R.color.status_in_progress, R.color.status_in_progress_bg)
            else           -> Triple(status, R.color.text_secondary, R.color.text_secondary_bg)
        }
    }

    /**
     * Each filter applies only when its preference is set. With areas A and B, an order in B and C
     * stays and one only in C is dropped. With user U, orders assigned to U or to nobody stay and
     * one assigned to V is dropped.
     */
    fun filterOrders(list: List<PlacementOrderDto>): List<PlacementOrderDto> {
        var result = list
        val storageAreas = prefs.getStorageAreaGuids()
        if (storageAreas.isNotEmpty()) {
            result = result.filter { order ->
                order.storageAreaGuids.any { it in storageAreas }
            }
        }
        val userGuid = prefs.userGuid
        if (userGuid.isNotEmpty()) {
            result = result.filter { order ->
                order.executorGuid.isEmpty() || order.executorGuid == userGuid
            }
        }
        return result
    }

    /**
     * true shows the list and hides the state view; false only hides the list and leaves the state
     * view for the caller to set next.
     */
    fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            binding.stateView.hide()
        }
        binding.ordersList.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
