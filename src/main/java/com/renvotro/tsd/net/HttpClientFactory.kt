package com.renvotro.tsd.net

import android.content.Context
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Единая фабрика OkHttp-клиентов с общим пулом соединений.
 *
 * - REST-клиент и WebSocket-клиент создаются отдельно, лениво и один раз.
 * - Оба используют общий [ConnectionPool], HTTP/1.1 и TLS-совместимость.
 */
object HttpClientFactory {

    @Volatile
    private var apiBase: OkHttpClient? = null

    @Volatile
    private var wsBase: OkHttpClient? = null

    /**
     * Shared with every builder derived from either client, so REST and WebSocket calls reuse
     * connections.
     */
    private val sharedPool = ConnectionPool()

    /**
     * Короткие таймауты для REST, shared pool, HTTP/1.1, совместимый TLS.
     */
    fun apiBuilder(context: Context?, connectSeconds: Int = 15, readSeconds: Int = 30): OkHttpClient.Builder =
        apiClient(context).newBuilder()
            .httpTimeouts(connectSeconds, readSeconds)

    fun apiClient(context: Context?): OkHttpClient {
        return apiBase ?: synchronized(this) {
            // Checked again under the lock so threads racing past the first check still build only
            // one client; @Volatile publishes it.
            apiBase ?: OkHttpClient.Builder()
                .httpTimeouts(15, 30)
                .connectionPool(sharedPool)
                .protocols(listOf(Protocol.HTTP_1_1))
                .tlsCompat19(context?.applicationContext ?: context)
                .build()
                .also { apiBase = it }
        }
    }

    /**
     * Строит билдер для WebSocket на основе общего клиента:
     * общий [ConnectionPool], HTTP/1.1, совместимый TLS.
     */
    fun wsBuilder(context: Context?): OkHttpClient.Builder =
        wsClient(context).newBuilder()

    fun wsClient(context: Context?): OkHttpClient {
        // No timeouts are set here, so OkHttp defaults apply; context matters only on the first
        // call.
        return wsBase ?: synchronized(this) {
            wsBase ?: OkHttpClient.Builder()
                .connectionPool(sharedPool)
                .protocols(listOf(Protocol.HTTP_1_1))
                .tlsCompat19(context?.applicationContext ?: context)
                .build()
                .also { wsBase = it }
        }
    }
}
