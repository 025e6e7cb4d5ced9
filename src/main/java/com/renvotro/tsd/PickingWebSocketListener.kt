package com.renvotro.tsd

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class PickingWebSocketListener(private val activity: PickingItemsActivity) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open resets the reconnect delay to 2 seconds.
            activity.retryDelayMs = 2_000L
        }

        override fun onMessage(webSocket: WebSocket, text: String) = activity.handlePickingUpdate(text)

        /**
         * Binary frames are converted with j() and go to the same handler as text frames.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = activity.handlePickingUpdate(bytes.j())

        /**
         * A normal close and a failure both lead to scheduleReconnect.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = activity.scheduleReconnect()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = activity.scheduleReconnect()
    }
