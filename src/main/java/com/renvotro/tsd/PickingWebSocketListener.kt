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
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = activity.handlePickingUpdate(bytes.utf8())

        /**
         * A normal close and a failure both lead to scheduleReconnect, for the current socket only:
         * sockets closed on pause or on finish are detached first, so their callbacks are ignored.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === activity.socketSubscription) activity.scheduleReconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket === activity.socketSubscription) activity.scheduleReconnect()
        }
    }
