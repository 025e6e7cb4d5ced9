/*
 * Lists the warehouse's purchase orders for receiving, fetched over Retrofit, and listens on a
 * WebSocket whose push messages post work to the main thread. onCreate builds the views and wires
 * item clicks, then loads orders and connects. onResume loads again and reconnects when no socket
 * is held, and onPause closes the socket. Socket events and retries pass through a main-looper
 * handler as ReceiptOrdersRunnable tasks. reconnectDelayMs is reset when a socket opens and
 * doubles, up to 30 seconds, each time a retry is scheduled.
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
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import app.prefs.TsdPrefs
import com.google.gson.JsonObject
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.net.PurchaseOrderDto
import com.renvotro.tsd.net.httpPingIntervalSeconds
import com.renvotro.tsd.scan.BaseScanActivity2
import app.scan.input.errorMessage
import app.scan.input.serverErrorMessage
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityReceiptOrdersBinding
import java.net.URI

class ReceiptOrdersActivity : BaseScanActivity2() {
    lateinit var binding: ActivityReceiptOrdersBinding
    private lateinit var prefs: TsdPrefs
    private lateinit var apiClient: ApiClient
    /**
     * Replaced as a whole on each successful load; the adapter reads this field directly.
     */
    var orders: List<PurchaseOrderDto> = emptyList()
    /**
     * The socket currently in use; listener callbacks from any other socket are ignored by
     * comparing against it.
     */
    private var socket: WebSocket? = null
    /**
     * Bound to the main looper, so tasks posted from socket threads run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Backoff before the next retry: 2000, 4000, 8000, 16000, then 30000 ms, where the 32000 step
     * is capped.
     */
    private var reconnectDelayMs = 2_000L


    /**
     * Returns null, so that connectWebSocket does nothing, when the server URL is empty, fails to
     * parse, has no host, or when no warehouse is set.
     */
    private fun buildSocketUrl(): String? {
        val baseUrl = prefs.serverUrl
        if (baseUrl.isEmpty()) return null
        try { if (URI(baseUrl).host == null) return null } catch (_: Exception) { return null }
        val warehouseGuid = prefs.warehouseGuid
        if (warehouseGuid.isEmpty()) return null

        return ProxyWs.url(
            baseUrl,
            "/receipt",
            mapOf("warehouse" to warehouseGuid),
            prefs.wsToken,
            prefs.wsProxyUrl,
            prefs.wsBaseId
        )
    }

    fun connectWebSocket() {
        val url = buildSocketUrl() ?: return
        Log.d("ReceiptOrders", "WebSocket connect: $url")

        // A new client is built on every connect, with 15 passed to httpPingIntervalSeconds.
        val b = HttpClientFactory.wsBuilder(this).httpPingIntervalSeconds(15)
        val client = b.build()

        val request = Request.Builder().url(url).build()

        // socket is assigned here, so the identity checks in the listener can tell this socket
        // from older ones.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                Log.d("ReceiptOrders", "WebSocket connected")
                // A successful open restarts the backoff, so the next failure waits 2 seconds
                // again.
                reconnectDelayMs = 2_000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleSocketMessage(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames are decoded as UTF-8 and handled like text frames.
                handleSocketMessage(bytes.utf8())
            }

            // Failure and close of the current socket both drop it and schedule a retry, so
            // onResume sees null and may connect again.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
                Log.w("ReceiptOrders", "WebSocket failure: ${t.message}")
                // onPause nulls socket before it closes, so the close it triggers fails this check
                // and schedules no retry.
                if (socket !== webSocket) return
                socket = null
                scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("ReceiptOrders", "WebSocket closed: $code $reason")
                if (socket !== webSocket) return
                socket = null
                scheduleReconnect()
            }
        })
    }

    /**
     * Runs on the socket's thread. It reads the "type" field of the JSON object, and both known
     * types post a kind-2 task to the main thread. Other or missing types are ignored, and parse
     * errors are only logged.
     */
    private fun handleSocketMessage(text: String) {
        try {
            val type = apiClient.gson.fromJson(text, JsonObject::class.java).get("type")?.asString
            when (type) {
                "receipt_pending" -> handler.post(ReceiptOrdersRunnable(this, 2))
                "receipt_update"  -> handler.post(ReceiptOrdersRunnable(this, 2))
            }
        } catch (e: Exception) {
            Log.w("ReceiptOrders", "WS parse error: ${e.message}")
        }
    }

    private fun scheduleReconnect() {
        // Clears every pending task on this handler, queued message tasks included, so only one
        // retry waits at a time.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(ReceiptOrdersRunnable(this, 0), reconnectDelayMs)
        // Grows after posting, so the first retry uses the current delay. For example, 2000 ms is
        // used now and 4000 ms is stored for next time.
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(30_000L)
    }

    fun loadOrders() {
        val service = apiClient.createService()
        val token = prefs.getDecryptedPref("user_token")
        // An empty warehouse or user guid is sent as null.
        val wh = prefs.warehouseGuid.ifEmpty { null }
        val user = prefs.userGuid.ifEmpty { null }
        service.getPurchaseOrders(token, wh, user).enqueue(object : Callback<List<PurchaseOrderDto>> {
            override fun onResponse(
                call: retrofit2.Call<List<PurchaseOrderDto>>,
                response: Response<List<PurchaseOrderDto>>
            ) {
                val data = response.body()
                if (response.isSuccessful && data != null) {
                    orders = data
                    (binding.dayPicker as ListView).adapter = OrderAdapter()
                    // An empty result hides the list and shows an info message. Otherwise the list
                    // is shown and the message view hidden.
                    if (orders.isEmpty()) {
                        setLoading(false)
                        binding.monthPicker.showInfo(
                            getString(R.string.state_empty_generic),
                            getString(R.string.error_receipt_orders)
                        )
                    } else {
                        setLoading(true)
                    }
                } else {
                    // The server's error body becomes the message, and the retry action calls
                    // loadOrders again.
                    val errorMsg = serverErrorMessage(this@ReceiptOrdersActivity, response.errorBody()?.string())
                    setLoading(false)
                    binding.monthPicker.showError(errorMsg) { loadOrders() }
                }
            }

            override fun onFailure(call: retrofit2.Call<List<PurchaseOrderDto>>, t: Throwable) {
                val errorMsg = errorMessage(this@ReceiptOrdersActivity, t)
                setLoading(false)
                binding.monthPicker.showError(errorMsg) { loadOrders() }
            }
        })
    }

    /**
     * true hides the message view and shows the list. false only hides the list, and callers then
     * show an info or error message.
     */
    fun setLoading(enabled: Boolean) {
        if (enabled) {
            binding.monthPicker.hide()
        }
        (binding.dayPicker as ListView).visibility = if (enabled) View.VISIBLE else View.GONE
    }

    
/**
 * binding, prefs and apiClient are lateinit, so they must be set before loadOrders and
 * connectWebSocket run below.
 */
override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReceiptOrdersBinding.inflate(layoutInflater)
        setContentView(binding.monthNames as LinearLayout)
        prefs = TsdPrefs(this)
        apiClient = ApiClient(prefs)
        (binding.yearPicker as TextView).text = getString(R.string.screen_receipt_orders)
        updateHeaderViews()
        (binding.dayPicker as ListView).onItemClickListener = ItemClickRouter(this, 19)
        // Runs the kind-1 task at once, before the first load.
        ReceiptOrdersRunnable(this, 1).run()
        loadOrders()
        connectWebSocket()
    }

    /**
     * onResume also follows onCreate, so a fresh start loads orders twice. The connect is skipped
     * there because onCreate already set socket when a URL could be built.
     */
    override fun onResume() {
        super.onResume()
        loadOrders()
        if (socket == null) connectWebSocket()
    }

    override fun onPause() {
        super.onPause()
        socket?.close(1000, "onPause")
        socket = null
    }

    inner class OrderAdapter : BaseAdapter() {
        override fun getCount(): Int = orders.size
        override fun getItem(position: Int): PurchaseOrderDto = orders[position]
        /**
         * Row ids are positions, so they change whenever the list is replaced.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when given one and inflates a new row only otherwise.
            val v = convertView ?: LayoutInflater.from(this@ReceiptOrdersActivity).inflate(
                R.layout.orders_row, parent, false
            )
            val o = getItem(position)
            val indicator = v.findViewById<View>(R.id.orders_row_status_indicator)
            val status = v.findViewById<TextView>(R.id.orders_row_status)
            val orderNumber = v.findViewById<TextView>(R.id.orders_row_order_number)
            val partner = v.findViewById<TextView>(R.id.orders_row_partner)
            status.text = o.status.replaceFirstChar { it.titlecase() }
            // The two listed status strings get the warning and neutral colours, and every other
            // status gets the success colour.
            val (colorRes, bgColorRes) = when (o.status) {
                "Ожидается приемка" -> R.color.status_warning to R.color.status_warning_bg
                "В процессе приемки" -> R.color.status_neutral to R.color.status_neutral_bg
                else -> R.color.status_success to R.color.status_success_bg
            }
           
            ViewCompat.setBackgroundTintList(indicator, ColorStateList.valueOf(ContextCompat.getColor(this@ReceiptOrdersActivity, colorRes)))
            status.setTextColor(ContextCompat.getColor(this@ReceiptOrdersActivity, colorRes))
            // Number and date are separated by two spaces, and the partner line adds the item
            // count.
            orderNumber.text = "${o.orderNumber}  ${o.orderDate}"
            partner.text = "${o.partner} (${o.itemsCount} поз.)"
            return v
        }
    }
}
