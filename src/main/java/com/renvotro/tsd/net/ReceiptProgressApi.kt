/*
 * Reports receipt progress and completion to the server as synchronous JSON POSTs, returning only
 * a success flag. Both report methods build a body holding warehouse and order_guid and pass it to
 * post, which resolves the URL from saved preferences and adds the token header.
 */
package com.renvotro.tsd.net

import android.content.Context
import app.prefs.TsdPrefs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ReceiptProgressApi {

  private val JSON = "application/json; charset=utf-8".httpMediaTypeOrNull()

  /**
   * A fresh client is built for every post, so none is kept between requests.
   */
  private fun client(context: Context): OkHttpClient =
    HttpClientFactory.apiBuilder(context).build()

  // Posts the JSON body to the endpoint; false when no endpoint is configured or on any failure.
  fun post(context: Context, path: String, body: JSONObject): Boolean {
    val p = TsdPrefs(context)
    val url = ProxyHttp.endpointUrl(
      serverUrl = p.serverUrl,
      wsProxy = p.wsProxyUrl,
      path = path,
      wsToken = p.wsToken,
      baseId = p.wsBaseId
    ) ?: return false

    val req = Request.Builder()
      .url(url)
      .header("X-Auth-Token", p.wsToken)
      .method("POST", body.toString().httpJsonBody(JSON))
      .build()

    return try {
      // execute blocks the calling thread, and use closes the response once its status has been
      // read.
      client(context).newCall(req).execute().use { it.httpSuccessful() }
    } catch (_: Exception) {
      false
    }
  }

  fun reportComplete(context: Context, warehouse: String, orderGuid: String): Boolean {
    val body = JSONObject().apply {
      put("warehouse", warehouse)
      put("order_guid", orderGuid)
    }
    return post(context, "/receipt_complete", body)
  }

  fun reportProgress(
    context: Context,
    warehouse: String,
    orderGuid: String,
    itemsTotal: Int,
    lines: JSONObject
  ): Boolean {
    val body = JSONObject().apply {
      put("warehouse", warehouse)
      put("order_guid", orderGuid)
      put("items_total", itemsTotal)
      put("lines", lines)
    }
    return post(context, "/receipt_progress", body)
  }
}
