/*
 * Fetches and submits this device's feedback over HTTP, against a base address built from the
 * saved proxy or server URL. Both public calls read TsdPrefs, build the base with baseUrl and send
 * the stored token as X-Auth-Token. They run the request synchronously, so they block the calling
 * thread. Errors are returned rather than thrown: a missing URL, a failed status or an exception
 * becomes a short error string.
 */
package com.renvotro.tsd.net

import android.content.Context
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import app.prefs.TsdPrefs
import java.net.URLEncoder

object FeedbackApi {

    private val JSON = httpMediaTypeOrNull("application/json; charset=utf-8")

    /**
     * error stays empty on success; otherwise it holds no_server_url, http_ plus the status code,
     * or an exception message.
     */
    data class Result(val ok: Boolean, val error: String = "")

    private fun baseUrl(prefs: TsdPrefs): String? {
        val wsRaw = prefs.wsProxyUrl.trim()
        // A non-blank proxy URL wins; the server URL is used only when the proxy setting is blank.
        val wsUrl = if (wsRaw.isNotEmpty()) wsRaw else prefs.serverUrl.trim()
        if (wsUrl.isEmpty()) return null

        val secure = wsUrl.startsWith("wss", ignoreCase = true) || wsUrl.startsWith("https", ignoreCase = true)
        // Drops the scheme and any path; a URL without "://" is taken whole, so "host:1234/x"
        // gives "host:1234".
        val hostPort = wsUrl.substringAfter("://", wsUrl).substringBefore("/")
        val host = hostPort.substringBefore(":")
        if (host.isEmpty()) return null
        // Only an explicit proxy URL may carry its own port; otherwise the default HTTP port is used
        val port = if (wsRaw.isNotEmpty() && hostPort.contains(":")) hostPort.substringAfter(":").toIntOrNull() ?: httpDefaultPort(secure) else httpDefaultPort(secure)
        return "${if (secure) "https" else "http"}://$host:$port"
    }

    private fun client(context: Context): OkHttpClient = HttpClientFactory.apiBuilder(context).build()

    private fun appVersion(context: Context): String = try {
        // A null versionName or any lookup exception yields an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Gets the feedback list for this device.
     */
    fun list(context: Context): Pair<List<FeedbackItemDto>, String> {
        val p = TsdPrefs(context)
        val base = baseUrl(p) ?: return Pair(emptyList(), "no_server_url")
        val url = "$base/feedback?device_id=${URLEncoder.encode(p.getDeviceId(), "UTF-8")}"

        val req = Request.Builder()
            .url(url)
            .header("X-Auth-Token", p.wsToken)
            .get()
            .build()

        return try {
            val c = client(context)
            c.newCall(req).execute().use { resp ->
                if (!httpSuccessful(resp)) return Pair(emptyList(), "http_${httpCode(resp)}")
                val body = httpBody(resp)?.string()
                // Gson returns null for an empty body, which yields an empty list with no error
                // string.
                val parsed = Gson().fromJson(body, FeedbackListResponse::class.java)
                return Pair(parsed?.items ?: emptyList(), "")
            }
        } catch (e: Exception) {
            // Exceptions without a message are reported as "network".
            Pair(emptyList(), e.message ?: "network")
        }
    }

    /**
     * Submits new feedback.
     */
    fun submit(context: Context, type: String, text: String, phone: String, email: String): Result {
        val p = TsdPrefs(context)
        val base = baseUrl(p) ?: return Result(false, "no_server_url")
        val url = "$base/feedback"

        val payload = JSONObject()
        payload.put("type", type)
        payload.put("text", text)
        payload.put("contact_phone", phone)
        payload.put("contact_email", email)
        payload.put("device_id", p.getDeviceId())
        payload.put("user_name", p.userName)
        payload.put("warehouse_name", p.warehouseName)
        payload.put("app_version", appVersion(context))

        val body = httpJsonBody(payload.toString(), JSON)

        val req = Request.Builder()
            .url(url)
            .header("X-Auth-Token", p.wsToken)
            .post(body)
            .build()

        return try {
            val c = client(context)
            c.newCall(req).execute().use { resp ->
                if (httpSuccessful(resp)) return Result(true)
                return Result(false, "http_${httpCode(resp)}")
            }
        } catch (e: Exception) {
            Result(false, e.message ?: "network")
        }
    }

    private fun httpDefaultPort(secure: Boolean): Int = if (secure) 8083 else 8099
}
