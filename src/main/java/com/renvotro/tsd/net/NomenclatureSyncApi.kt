/*
 * Reads a version manifest for the nomenclature file from a sync server and downloads that file,
 * both addressed to a base that ownBaseRef takes from a server URL or from a fallback ref. Both
 * requests build a URL with an optional base query, pass it through ServiceHosts.resolve and run
 * it blocking on a client built fresh per call. The manifest's sha256 and the hash download
 * computes can then be compared by the caller. Exceptions are not thrown out but turned into ERROR
 * or ok=false results carrying the exception message.
 */
package com.renvotro.tsd.net

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Клиент сервера номенклатуры: манифест версии (sha256, размер, `base` и т.д.)
 * и скачивание самого файла номенклатуры.
 */
object NomenclatureSyncApi {

    /**
     * NO_FILE comes only from HTTP 404; other non-2xx codes, an unparsable or sha-less manifest
     * and exceptions all give ERROR.
     */
    enum class Status { OK, NO_FILE, ERROR }

    data class Manifest(
        val sha256: String,
        val sizeBytes: Long,
        val base: String,
        val builtAt: String,
        val warehouse: String,
        val itemsCount: Int,
        val updatedAt: String
    )

    data class VersionResult(val status: Status, val manifest: Manifest? = null, val error: String = "")
    data class DownloadResult(val ok: Boolean, val sha256: String = "", val error: String = "")

    /** Сегмент пути, стоящий перед первым (не начальным) сегментом, начинающимся с "hs". */
    private fun refFromServerUrl(serverUrl: String?): String {
        var u = serverUrl?.trim().orEmpty()
        if (u.isEmpty()) return ""
        val scheme = u.indexOf("://")
        if (scheme >= 0) u = u.substring(scheme + 3)
        val slash = u.indexOf('/')
        if (slash < 0) return ""
        var path = u.substring(slash + 1)
        val q = path.indexOf('?')
        if (q >= 0) path = path.substring(0, q)
        val parts = path.split('/').filter { it.isNotEmpty() }
        /**
         * A first segment starting with "hs" is skipped, since nothing precedes it; the search
         * then goes on to later segments.
         */
        for (i in parts.indices) if (parts[i].startsWith("hs") && i > 0) return parts[i - 1]
        return ""
    }

    /** Ссылка на базу для синка: ref из serverUrl, иначе baseRef. */
    fun ownBaseRef(serverUrl: String?, baseRef: String?): String =
        refFromServerUrl(serverUrl).ifEmpty { baseRef?.trim().orEmpty() }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).toHexStringLower()

    fun versionUrl(baseRef: String) =
        "https://sync-server.example:8083/license/nomenclature/version" + baseQuery(baseRef)

    fun downloadUrl(baseRef: String) =
        "https://sync-server.example:8083/license/nomenclature/download" + baseQuery(baseRef)

    private fun baseQuery(baseRef: String): String {
        val ref = baseRef.trim()
        // An empty or blank ref adds no query at all; otherwise the ref is form-encoded, so a
        // space becomes "+".
        return if (ref.isEmpty()) "" else "?base=" + URLEncoder.encode(ref, "UTF-8")
    }

    private fun ByteArray.toHexStringLower(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            // High nibble first, then low; masking with 0xf undoes sign extension, so byte -1
            // gives "ff".
            sb.append("0123456789abcdef"[(b.toInt() shr 4) and 0xf])
            sb.append("0123456789abcdef"[b.toInt() and 0xf])
        }
        return sb.toString()
    }

    /**
     * Missing or JSON null gives ""; a value that cannot be read as a string throws, which
     * fetchVersion reports as ERROR.
     */
    private fun str(o: JsonObject, key: String): String =
        if (o.has(key) && !o.get(key).isJsonNull) o.get(key).asString else ""

    /**
     * Unlike str, failures here are swallowed: a missing or non-numeric value gives 0.
     */
    private fun lng(o: JsonObject, key: String): Long =
        try { if (o.has(key) && !o.get(key).isJsonNull) o.get(key).asLong else 0L } catch (_: Exception) { 0L }

    /**
     * Returns the trimmed top-level "base" of a JSON text, or "" if it is absent, null, not an
     * object or unparsable.
     */
    fun fileBase(jsonText: String): String = try {
        val root = JsonParser.parseString(jsonText)
        if (root.isJsonObject && root.asJsonObject.has("base") && !root.asJsonObject.get("base").isJsonNull)
            root.asJsonObject.get("base").asString.trim()
        else ""
    } catch (_: Exception) { "" }

    fun fetchVersion(context: Context, baseRef: String = ""): VersionResult {
        val url = versionUrl(baseRef)
        return try {
            val request = Request.Builder().url(ServiceHosts.resolve(url)).build()
            client(context).newCall(request).execute().use {
                // The body is read before the status is checked; use closes the response on every
                // branch.
                val text = httpBody(it)?.string().orEmpty()
                when {
                    httpCode(it) == 404 -> VersionResult(Status.NO_FILE)
                    !httpSuccessful(it) -> VersionResult(Status.ERROR, error = "HTTP ${httpCode(it)}")
                    else -> {
                        val v = try { JsonParser.parseString(text) } catch (_: Exception) { null }
                        if (v == null || !v.isJsonObject) VersionResult(Status.ERROR, error = "bad_manifest")
                        else {
                            val o = v.asJsonObject
                            val m = Manifest(
                                sha256 = str(o, "sha256"),
                                sizeBytes = lng(o, "size_bytes"),
                                base = str(o, "base"),
                                builtAt = str(o, "built_at"),
                                warehouse = str(o, "warehouse"),
                                itemsCount = lng(o, "items_count").toInt(),
                                updatedAt = str(o, "updated_at")
                            )
                            // sha256 is the only required field; the others fall back to "" or 0.
                            if (m.sha256.isEmpty()) VersionResult(Status.ERROR, error = "bad_manifest")
                            else VersionResult(Status.OK, m)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            VersionResult(Status.ERROR, error = e.message ?: "network")
        }
    }

    /** Качает файл в [dest], считает sha256 на лету; при ошибке файл удаляется. */
    fun download(context: Context, dest: File, baseRef: String = ""): DownloadResult {
        val url = downloadUrl(baseRef)
        return try {
            val request = Request.Builder().url(ServiceHosts.resolve(url)).build()
            client(context).newCall(request).execute().use {
                // A non-2xx status returns before dest is opened, so an existing file is left
                // untouched.
                if (!httpSuccessful(it)) return DownloadResult(false, error = "HTTP ${httpCode(it)}")
                val body = httpBody(it) ?: return DownloadResult(false, error = "empty_body")
                val md = MessageDigest.getInstance("SHA-256")
                // dest is overwritten, and each 16 KiB chunk is hashed and written in the same
                // pass.
                dest.outputStream().buffered().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            md.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                }
                // No check against the manifest's size or hash is made here.
                DownloadResult(true, sha256 = md.digest().toHexStringLower())
            }
        } catch (e: Exception) {
            // Deletion happens only on an exception, such as a broken stream, not on HTTP
            // failures.
            try { dest.delete() } catch (_: Exception) {}
            DownloadResult(false, error = e.message ?: "network")
        }
    }

    /**
     * The 15 and 120 are passed to HttpClientFactory unchanged; a new client is built on each
     * call.
     */
    private fun client(context: Context): OkHttpClient =
        HttpClientFactory.apiBuilder(context, 15, 120).build()

}
