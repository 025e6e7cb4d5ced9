package com.renvotro.tsd.net

/**
 * HTTP-сторона WS прокси: по полю «прокси» (или URL базы) строит url REST-эндпоинта,
 * напр. `https://proxy:8083/api/refs/templates`. Пустой прокси -> базовый URL базы.
 * Порты те же, что у WS на устройстве (8083 TLS / 8099 plain, wss/ws).
 */
object ProxyHttp {

    fun baseUrl(serverUrl: String, wsProxy: String): String? {
        // явный прокси приоритетнее базового URL
        var src = wsProxy.trim()
        if (src.isEmpty()) src = serverUrl.trim()
        if (src.isEmpty()) return null

        val accessSecured = src.startsWith("wss", ignoreCase = true) || src.startsWith("https", ignoreCase = true)
        // Path and query are dropped. Without "://" the whole string is used, so "proxy:9000"
        // gives host proxy over plain HTTP.
        var hostPort = src.substringAfter("://").substringBefore("/")
        val host = hostPort.substringBefore(":")
        if (host.isEmpty()) return null

        val port = if (wsProxy.isNotBlank() && hostPort.contains(":")) {
            hostPort.substringAfter(":").toIntOrNull() ?: httpDefaultPort(accessSecured)
        } else {
            httpDefaultPort(accessSecured)
        }
        return "${if (accessSecured) "https" else "http"}://$host:$port"
    }

    /** Полный url REST-эндпоинта с параметрами token= (если задан wsToken) и base= (если задан baseId). */
    fun endpointUrl(serverUrl: String, wsProxy: String, path: String, wsToken: String, baseId: String): String? {
        val root = baseUrl(serverUrl, wsProxy) ?: return null
        val url = StringBuilder(root + path)
        var firstQuery = true
        // The token is appended as is, while baseId is URL-encoded. Path "/api/refs/templates",
        // token "t" and base "Main 1" end in "?token=t&base=Main+1".
        if (wsToken.isNotEmpty()) {
            url.append(if (url.contains("?")) "&" else "?")
            url.append("token=").append(wsToken)
            firstQuery = false
        }
        if (baseId.isNotBlank()) {
            url.append(if (firstQuery && !url.contains("?")) "?" else "&")
            url.append("base=").append(java.net.URLEncoder.encode(baseId, "UTF-8"))
        }
        return url.toString()
    }

    fun httpDefaultPort(accessSecured: Boolean) = if (accessSecured) 8083 else 8099
}
