/*
 * Keeps one WebSocket to the server's /feedback path open while the app is in the foreground,
 * reconnecting with doubling backoff after a close or failure. start records the app context, sets
 * the foreground flag and connects; stopDelayed clears the flag and closes the socket after a
 * short grace delay unless start comes again first. Incoming text is parsed on the OkHttp callback
 * thread, and only feedback_update messages are posted to the main thread, where
 * FeedbackState.applyItems runs before every registered listener gets the same items.
 */
package com.renvotro.tsd.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.prefs.TsdPrefs
import java.util.concurrent.CopyOnWriteArrayList

/**
 * WebSocket connection for live feedback updates.
 *
 * Kept open while in the foreground (between [start] and [stopDelayed]). Delivers
 * `feedback_update` messages to [FeedbackState] and the registered listeners.
 */
object FeedbackWsHub {

    private const val TAG = "FeedbackWsHub"
    /**
     * Backoff cap: successive waits go 2 s, 4 s, 8 s, 16 s, 30 s, then stay at 30 s.
     */
    private const val RECONNECT_MAX_MS = 30_000L
    /**
     * Grace period so a quick background and foreground flip keeps the open socket.
     */
    private const val CLOSE_DELAY_MS = 2_000L

    /**
     * Wait for the next scheduled reconnect; doubled each time one is scheduled and reset to 2 s
     * when a socket opens.
     */
    private var reconnectDelay = 2_000L

    /**
     * Null means no socket open or pending, which connect and reconnectIfForeground take as the
     * cue to connect.
     */
    private var ws: WebSocket? = null

    interface Listener {
        fun onFeedbackItems(items: List<FeedbackItemDto>)
    }

    /**
     * Copy-on-write lets deliverItemsNow iterate while listeners are added or removed; addIfAbsent
     * keeps a listener from being called twice.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val handler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var client: OkHttpClient? = null

    /**
     * True between start and stopDelayed; gates connect and both delayed runnables.
     */
    private var foreground = false

    fun addListener(l: Listener) {
        listeners.addIfAbsent(l)
    }

    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    fun start(context: Context) {
        appContext = context.applicationContext
        foreground = true
        // Cancels a pending delayed stop; if a socket still exists, connect then returns without
        // opening another.
        handler.removeCallbacks(stopRunnable)
        connect()
    }

    fun stopDelayed() {
        foreground = false
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, CLOSE_DELAY_MS)
    }

    fun stopIfBackground() {
        if (!foreground) disconnect()
    }

    fun reconnectIfForeground() {
        if (foreground && ws == null) connect()
    }

    /**
     * Built once and reused; the 15 s ping lets OkHttp notice a dead link and report onFailure.
     */
    private fun client(): OkHttpClient {
        client?.let { return it }
        val c = HttpClientFactory.wsBuilder(appContext)
            .httpPingIntervalSeconds(15)
            .build()
        client = c
        return c
    }

    private fun connect() {
        val ctx = appContext ?: return
        if (!foreground || ws != null) return

        val prefs = TsdPrefs(ctx)
        val token = prefs.wsToken
        val deviceId = prefs.getDeviceId()
        // Without a token or device id nothing connects and no reconnect is scheduled.
        if (token.isEmpty() || deviceId.isEmpty()) return

        val base = prefs.serverUrl
        val url = ProxyWs.url(
            serverUrl = base,
            path = "/feedback",
            params = mapOf("device_id" to deviceId),
            wsToken = token,
            wsProxy = prefs.wsProxyUrl
        ) ?: return

        Log.i(TAG, "WS connect: $url")

        ws = client().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WS connected")
                reconnectDelay = 2_000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(ctx, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers with the server's own close code to finish the close handshake.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Clears ws only if it still holds this socket, so a late callback from an old
                // socket cannot drop a newer one.
                if (ws === webSocket) ws = null
                // Also runs after disconnect, but the runnable does nothing once foreground is
                // false.
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WS failure: ${t.message}")
                if (ws === webSocket) ws = null
                scheduleReconnect()
            }
        })
    }

    private fun disconnect() {
        ws?.close(1000, "background")
        ws = null
        handler.removeCallbacks(reconnectRunnable)
    }

    private fun scheduleReconnect() {
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, reconnectDelay)
        // The current value is used now; the doubled one applies next time, capped at
        // RECONNECT_MAX_MS.
        reconnectDelay = minOf(reconnectDelay * 2, RECONNECT_MAX_MS)
    }

    private fun handleMessage(context: Context, text: String) {
        val items = try {
            val node = Gson().fromJson(text, JsonObject::class.java)
            // Any other type, or none, is dropped without logging.
            if (node.get("type")?.asString != "feedback_update") return
            val msg = Gson().fromJson(node, FeedbackListResponse::class.java) ?: return
            msg.items
        } catch (e: Exception) {
            Log.w(TAG, "WS parse: ${e.message}")
            return
        }
        val app = context.applicationContext
        handler.post { deliverItemsNow(app, items) }
    }

    private fun deliverItemsNow(context: Context, items: List<FeedbackItemDto>) {
        // The state check runs first, so listeners run after any pending flag for this batch is
        // already set.
        FeedbackState.applyItems(context, items)
        for (l in listeners) {
            l.onFeedbackItems(items)
        }
    }

    private val stopRunnable = Runnable { stopIfBackground() }

    private val reconnectRunnable = Runnable { reconnectIfForeground() }
}
