/*
 * Watches one named WebSocket for the menu screen and reacts only to messages whose JSON "type"
 * field equals messageType. For those messages it posts an update check to the activity's handler.
 * Opening a connection resets that socket's debounce delay to two seconds, and both failure and
 * close schedule a reconnect under the same name.
 */
package com.renvotro.tsd

import android.util.Log
import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.prefs.BadgeCounter

class MenuSocketListener(
    private val name: String,
    private val activity: MenuActivity,
    private val messageType: String
) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d("WHS_Menu", "WS[$name] connected")
        activity.debounceDelays[name] = 2_000L
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // A body that is not a JSON object throws, so it is logged and dropped. A missing "type"
        // field gives null, which never matches.
        val matches = try {
            activity.apiClient.gson.fromJson(text, JsonObject::class.java)["type"]?.asString == messageType
        } catch (e: Exception) {
            Log.w("WHS_Menu", "WS[$name] parse error: ${e.message}")
            return
        }
        if (!matches) return
        // OkHttp calls listeners on its own threads, so the check is posted to the activity's
        // handler instead of being run here.
        activity.mainHandler.post(UpdateCheckRunnable(activity, 3))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        MenuActivity.scheduleReconnect(activity, name)

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
        MenuActivity.scheduleReconnect(activity, name)

    companion object {
        // Refreshes the badge counters with force set to true.
        internal fun notifyMessageReceived(activity: MenuActivity) = refreshBadges(activity)

        private fun refreshBadges(activity: MenuActivity) =
            BadgeCounter.refresh(activity, force = true)
    }
}
