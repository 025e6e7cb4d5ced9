/*
 * Shows the placement orders of the configured warehouse by combining a per-warehouse cache in
 * shared preferences, an HTTP fetch and a WebSocket push channel. onCreate and onResume show
 * cached orders, fetch fresh ones and open the socket, and onPause closes the socket and drops
 * pending handler work. Socket messages either trigger a full reload or replace the list outright.
 * A failure or close of the current socket schedules a reconnect whose delay doubles up to 30
 * seconds. The orders field is the shared state: each writer replaces it and then calls
 * renderOrders, and the adapter reads it at draw time.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.google.gson.JsonObject
import app.prefs.AppPreferences
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.PlacementOrderDto
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.net.httpPingIntervalSeconds
import com.renvotro.tsd.scan.BaseScanActivity2
import app.scan.input.DialogUtils
import java.net.URI
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityPlacementOrdersBinding

/**
 * Список заданий на размещение с обновлением по WebSocket
 */
class PlacementOrdersActivity : BaseScanActivity2() {
    lateinit var binding: ActivityPlacementOrdersBinding
    private lateinit var prefs: AppPreferences
    private lateinit var apiClient: ApiClient
    private var webSocket: WebSocket? = null
    /**
     * Current list on screen, replaced whole and never mutated; OrderAdapter reads it on every
     * getView, so each replacement must be followed by renderOrders.
     */
    var orders: List<PlacementOrderDto> = emptyList()
    /**
     * Main-thread handler: socket callbacks arrive on OkHttp threads, so UI work is posted here,
     * and the pending reconnect lives here too, which is why onPause clears it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Backoff for reconnects: 2000, 4000, 8000, 16000, then capped at 30000 ms; reset to 2000 on a
     * successful open.
     */
    private var reconnectDelayMs = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlacementOrdersBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        val title = getString(R.string.placement_orders_title)
        binding.yearPicker.text = title

        updateHeaderViews()
        binding.dayPicker.onItemClickListener = ItemClickRouter(this, 16)

        val cached = loadCachedOrders()
        // Progress is shown only when this warehouse has no cached entry at all; otherwise
        // loadOrders renders the cache at once.
        if (cached.isEmpty()) {
            setListVisible(false)
            val loading = getString(R.string.loading_orders)
            binding.monthPicker.showProgress(loading)
        }
        loadOrders()
        // onResume also runs after onCreate; its null check stops a second socket from opening if
        // this call created one.
        connectWebSocket()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field before onClosed arrives makes the listener's identity check ignore
        // this socket, so a deliberate close never schedules a reconnect.
        webSocket?.close(1000, "onPause")
        webSocket = null
        // Drops any queued reconnect and any posted reload or list update while the screen is
        // paused.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        loadOrders()
        if (webSocket == null) connectWebSocket()
    }

    // ── Filtering ────────────────────────────────────────────────────────────

    fun filterOrders(list: List<PlacementOrderDto>): List<PlacementOrderDto> {
        // Keep orders of the selected storage areas, then those without an executor or assigned to the current user
        val areaGuids = prefs.getStorageAreaGuids()
        // An empty area selection disables area filtering; with areas {A}, an order with
        // storageAreaGuids [B, A] is kept and one with [B] is dropped.
        var filtered = if (areaGuids.isNotEmpty()) {
            list.filter { dto -> dto.storageAreaGuids.any { it in areaGuids } }
        } else list
        val userGuid = prefs.userGuid
        if (userGuid.isNotEmpty()) {
            // An empty executorGuid marks an unassigned order, which stays visible to every user.
            filtered = filtered.filter { dto -> dto.executorGuid.isEmpty() || dto.executorGuid == userGuid }
        }
        return filtered
    }

    // ── WebSocket ────────────────────────────────────────────────────────────

    fun connectWebSocket() {
        val serverUrl = prefs.serverUrl
        // A blank, unparsable or hostless server URL returns without scheduling a reconnect, so
        // the next attempt comes only from onResume.
        if (serverUrl.isEmpty()) return
        try {
            if (URI(serverUrl).host == null) return
        } catch (e: Exception) {
            return
        }
        val warehouseGuid = prefs.warehouseGuid
        if (warehouseGuid.isEmpty()) return

        // Insertion-ordered map of socket query options; storage_areas is added only when areas
        // are selected, joined as "A,B".
        val wsOpts = linkedMapOf<String, String>()
        wsOpts["warehouse"] = warehouseGuid
        val areaGuids = prefs.getStorageAreaGuids()
        if (areaGuids.isNotEmpty()) wsOpts["storage_areas"] = areaGuids.joinToString(",")
        // A null URL from ProxyWs leaves webSocket null, so no connection is made.
        val wsUrl = ProxyWs.url(prefs.serverUrl, "/placement", wsOpts, prefs.wsToken, prefs.wsProxyUrl, prefs.wsBaseId) ?: return

        // The query may carry credentials, so only the part before it is logged
        Log.d("PlacementOrders", "WebSocket connect: ${wsUrl.substringBefore('?')}")

        // A fresh client is built for each connection attempt.
        val client = HttpClientFactory.wsBuilder(this).httpPingIntervalSeconds(15).build()
        val request = Request.Builder().url(wsUrl).build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                Log.d("PlacementOrders", "WebSocket connected")
                reconnectDelayMs = 2000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleWsMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and handled exactly like text frames.
                handleWsMessage(bytes.utf8())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.w("PlacementOrders", "WebSocket failure: ${t.message}")
                // Only the current socket is handled; a socket already replaced or closed in
                // onPause is ignored.
                if (this@PlacementOrdersActivity.webSocket !== webSocket) return
                this@PlacementOrdersActivity.webSocket = null
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("PlacementOrders", "WebSocket closed: $code $reason")
                // Same identity check as in onFailure: only the socket still held by the activity
                // triggers a reconnect.
                if (this@PlacementOrdersActivity.webSocket !== webSocket) return
                this@PlacementOrdersActivity.webSocket = null
                scheduleReconnect()
            }
        })
    }

    // Message types sent by the server over the placement WebSocket
    private val WS_TYPE_PENDING = "placement_pending"
    private val WS_TYPE_UPDATE = "placement_update"

    private fun handleWsMessage(text: String) {
        try {
            // A null or malformed payload ends in the catch below, so bad messages are logged and
            // dropped without touching the list.
            val data = apiClient.gson.fromJson(text, JsonObject::class.java)
            val type = data.get("type")?.asString
            // Messages with a missing or unknown type are ignored.
            when (type) {
                WS_TYPE_PENDING -> {
                    // A pending notice carries no data, so it triggers a full reload: cache first,
                    // then HTTP.
                    handler.post { loadOrders() }
                }
                WS_TYPE_UPDATE -> {
                    val arrNode = data.getAsJsonArray("items")
                    // Parsing happens on the socket thread and only the assignment is posted; a
                    // missing "items" array yields an empty list, which renders the empty state.
                    val items = apiClient.gson.fromJson(arrNode, Array<PlacementOrderDto>::class.java)?.toList().orEmpty()
                    handler.post {
                        orders = items
                        renderOrders()
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("PlacementOrders", "WS parse error: ${e.message}")
        }
    }

    private fun scheduleReconnect() {
        // Removing every callback leaves at most one reconnect queued, but it also drops reloads
        // and updates posted from messages that have not run yet.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(PlacementOrdersRunnable(this, 0), reconnectDelayMs)
        // The delay doubles after posting, so the first retry waits 2000 ms and the next waits
        // 4000 ms.
        reconnectDelayMs = minOf(reconnectDelayMs * 2, 30000L)
    }

    // ── Cache ────────────────────────────────────────────────────────────────

    fun cacheOrders(json: List<PlacementOrderDto>) {
        try {
            val root = try {
                apiClient.gson.fromJson(
                    prefs.prefs.getString("placement_orders_cache", "{}") ?: "",
                    JsonObject::class.java
                )
            } catch (e: Exception) {
                // An unreadable stored cache is replaced by a fresh object rather than aborting
                // the write.
                null
            } ?: JsonObject()
            val wh = prefs.warehouseGuid.ifEmpty { "all" }
            root.add(wh, apiClient.gson.toJsonTree(json))
            prefs.prefs.edit().putString("placement_orders_cache", root.toString()).apply()
        } catch (e: Exception) {}
    }

    private fun loadCachedOrders(): List<PlacementOrderDto> {
        return try {
            val root = apiClient.gson.fromJson(
                prefs.prefs.getString("placement_orders_cache", "{}") ?: "",
                JsonObject::class.java
            ) ?: return emptyList()
            val wh = prefs.warehouseGuid.ifEmpty { "all" }
            // No entry for the current warehouse key means no cached orders.
            val arr = root.getAsJsonArray(wh) ?: return emptyList()
            apiClient.gson.fromJson(arr, Array<PlacementOrderDto>::class.java)?.toList().orEmpty()
        } catch (e: Exception) { emptyList() }
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun loadOrders() {
        val cached = loadCachedOrders()
        val filteredCache = filterOrders(cached)
        // The filtered cache is shown before the network reply so the list appears at once; an
        // empty filtered cache leaves the screen as it is.
        if (filteredCache.isNotEmpty()) {
            orders = filteredCache
            renderOrders()
        }

        // Empty area and user preferences are sent as null instead of empty strings.
        val storageAreaGuids = prefs.getStorageAreaGuids().joinToString(",").ifEmpty { null }
        val executorGuid = prefs.userGuid.ifEmpty { null }

        apiClient.createService().getPlacementOrders(
            token = prefs.getDecryptedPref("user_token"),
            warehouse = prefs.warehouseGuid.ifEmpty { null },
            storageAreas = storageAreaGuids,
            executor = executorGuid
        ).enqueue(object : Callback<List<PlacementOrderDto>> {
            override fun onResponse(call: Call<List<PlacementOrderDto>>, response: Response<List<PlacementOrderDto>>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    orders = filterOrders(body)
                    // The unfiltered body is cached and filtered again on every read, so a later
                    // change of areas or user still works from the same cache.
                    cacheOrders(body)
                    renderOrders()
                } else {
                    // A full error with retry appears only when nothing is on screen; otherwise
                    // the stale list stays with an inline offline note.
                    if (orders.isEmpty()) {
                        val serverMessage = DialogUtils.serverErrorMessage(this@PlacementOrdersActivity, response.errorBody()?.string())
                        setListVisible(false)
                        binding.monthPicker.showError(serverMessage) { loadOrders() }
                    } else {
                        binding.monthPicker.showInlineMessage(1, getString(R.string.state_offline_note))
                    }
                }
            }

            override fun onFailure(call: Call<List<PlacementOrderDto>>, t: Throwable) {
                if (orders.isEmpty()) {
                    val serverMessage = DialogUtils.errorMessage(this@PlacementOrdersActivity, t)
                    setListVisible(false)
                    binding.monthPicker.showError(serverMessage) { loadOrders() }
                } else {
                    binding.monthPicker.showInlineMessage(1, getString(R.string.state_offline_note))
                }
            }
        })
    }

    fun renderOrders() {
        // A new adapter is set on every render, so the list is rebuilt from the current orders.
        val adapter = OrderAdapter()
        binding.dayPicker.adapter = adapter

        if (orders.isEmpty()) {
            setListVisible(false)
            val emptyText = getString(R.string.state_empty_generic)

            val okText = getString(R.string.ok)
            binding.monthPicker.showInfo(emptyText, okText)
        } else {
            setListVisible(true)
        }
    }

    fun setListVisible(visible: Boolean) {
        // The status panel is hidden only when the list is shown; when the list is hidden, callers
        // put progress, error or info in the panel.
        if (visible) binding.monthPicker.hide()
        binding.dayPicker.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        private const val NO_FLAGS = 0
    }

    // ── Adapter ──────────────────────────────────────────────────────────────

    private inner class OrderAdapter : BaseAdapter() {
        override fun getCount() = orders.size
        override fun getItem(pos: Int) = orders[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused as is, because every field it shows is overwritten below.
            val view = convertView ?: LayoutInflater.from(this@PlacementOrdersActivity)
                .inflate(R.layout.tsd_two_line_list_item, parent, false)

            val order = orders[pos]
            val statusDot = view.findViewById<View>(R.id.statusDot)
            val statusText = view.findViewById<TextView>(R.id.itemText)
            val subText = view.findViewById<TextView>(R.id.subText)
            val countText = view.findViewById<TextView>(R.id.countText)

            val (label, colorRes, _) = stateStyle(order.status)
            val color = ContextCompat.getColor(this@PlacementOrdersActivity, colorRes)
            ViewCompat.setBackgroundTintList(statusDot, ColorStateList.valueOf(color))
            // Only the first character of the label is upper-cased, and the rest is kept.
            statusText.text = label.replaceFirstChar { it.titlecase() }
            statusText.setTextColor(color)
            subText.text = "${order.orderNumber}  ${order.orderDate}"
            countText.text = "${order.itemsCount} \u043f\u043e\u0437."

            return view
        }
    }

    /** @return Triple(label, colorRes, textColorRes) */
    private fun stateStyle(state: String): Triple<String, Int, Int> = when (state) {
        "\u041f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u043e" -> Triple(getString(R.string.ready), R.color.status_ready, R.color.status_ready_text)
        "\u0412 \u0440\u0430\u0431\u043e\u0442\u0435" -> Triple(getString(R.string.in_work), R.color.status_work, R.color.status_work_text)
        else           -> Triple(state, R.color.white, R.color.black)
    }
}
