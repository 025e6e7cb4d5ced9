package com.renvotro.tsd.net

import java.net.URLEncoder

/**
 * Единый builder URL WS прокси для WebSocket-соединений TSD.
 *
 * По полю «прокси» (или URL базы, если прокси пуст) строит итоговый url:
 *  - TLS определяется по схеме wss/https; порт по умолчанию 8083 (TLS) / 8099 (plain);
 *  - явный порт берётся только из заданного прокси, иначе используется порт по умолчанию;
 *  - к [params] добавляются token=[wsToken] (если задан) и base=[baseId] (если задан).
 */
object ProxyWs {
    const val PORT_TLS = 8083
    const val PORT_PLAIN = 8099

    fun url(
        serverUrl: String,
        path: String,
        params: Map<String, String> = emptyMap(),
        wsToken: String = "",
        wsProxy: String = "",
        baseId: String = ""
    ): String? {
        // явный прокси приоритетнее базового URL
        var src = wsProxy.trim()
        if (src.isEmpty()) src = serverUrl.trim()
        if (src.isEmpty()) return null

        val tls = src.startsWith("wss", ignoreCase = true) ||
            src.startsWith("https", ignoreCase = true)
        val hostPort = src.substringAfter("://").substringBefore("/")
        var host = hostPort.substringBefore(":")
        if (host.isEmpty()) return null
        // Only a port in a non-blank wsProxy counts, and an unparsable one falls back to the
        // default.
        val port = if (wsProxy.isNotBlank() && hostPort.contains(":")) {
            hostPort.substringAfter(":").toIntOrNull() ?: defaultPort(tls)
        } else {
            defaultPort(tls)
        }
        val scheme = if (tls) "wss" else "ws"
        // Params keep their insertion order. Token and base replace any same-named entry from
        // params in its existing position, otherwise they go last.
        val all = LinkedHashMap(params)
        // Токен прокси передаётся параметром token.
        if (wsToken.isNotEmpty()) all["token"] = wsToken
        // Идентификатор базы передаётся параметром base.
        if (baseId.isNotBlank()) all["base"] = baseId.trim()
        val query = if (all.isEmpty()) "" else
            "?" + all.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        return "$scheme://$host:$port$path$query"
    }

    private fun defaultPort(tls: Boolean) = if (tls) PORT_TLS else PORT_PLAIN
}
