/*
 * Runs one background step for the label printer, in one of two shapes fixed by the constructor
 * used. The step constructor keeps an item list, activity and shared state, and when run hands the
 * next item index to PrinterCompat.sendScriptAt. The send constructor keeps a host, port, payload
 * and callback, and when run writes the payload over a TCP socket and then posts the outcome to
 * the UI handler. Fields that a shape does not use stay null.
 */
package app.printer2

import android.app.Activity
import android.os.Handler
import app.printer.PrinterCompat
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref

internal class ConnectionTester : Runnable {
    private val mode: Int
    // the target port when sending, the index of the current item in the step modes
    private val port: Int
    private val ip: String?
    private val data: ByteArray?
    private val callback: PrintCallback?
    private val items: List<Pair<String, ByteArray>>?
    private val activity: Activity?
    private val state: Ref.ObjectRef<String>?
    private val uiHandler: Handler

    /**
     * The send branch of run force-unwraps ip, data and callback, which this constructor leaves
     * null, so this constructor only suits modes 0 and 1.
     */
    constructor(
        index: Int,
        items: List<Pair<String, ByteArray>>,
        activity: Activity,
        state: Ref.ObjectRef<String>,
        uiHandler: Handler,
        mode: Int
    ) {
        this.mode = mode
        this.port = index
        this.items = items
        this.activity = activity
        this.state = state
        this.uiHandler = uiHandler
        this.ip = null
        this.data = null
        this.callback = null
    }

    override fun run() {
        when (mode) {
            0, 1 -> {
                // continue with the next item
                PrinterCompat.sendScriptAt(port + 1, activity!!, uiHandler, items!!, state!!)
            }
            else -> {
                val ip = this.ip!!
                val data = this.data!!
                val callback = this.callback!!
                var errorPair: Pair<ConnectionError, String>? = null
                try {
                    val socket = Socket()
                    socket.use {
                        // Connecting waits at most 5000 ms. The read timeout is set after connect,
                        // so it does not limit the connect. use closes the socket on success and
                        // on failure.
                        it.connect(InetSocketAddress(ip, port), 5000)
                        it.soTimeout = 5000
                        val outputStream = it.getOutputStream()
                        outputStream.write(data)
                        outputStream.flush()
                    }
                } catch (e: SocketTimeoutException) {
                    // The narrower socket exceptions are caught before their superclass
                    // IOException, so each keeps its own ConnectionError. A null message falls
                    // back to a fixed text.
                    errorPair = Pair<ConnectionError, String>(
                        ConnectionError.TIMEOUT,
                        e.message ?: "timeout"
                    )
                } catch (e: ConnectException) {
                    errorPair = Pair<ConnectionError, String>(
                        ConnectionError.REFUSED,
                        e.message ?: "refused"
                    )
                } catch (e: UnknownHostException) {
                    errorPair = Pair<ConnectionError, String>(
                        ConnectionError.UNKNOWN_HOST,
                        e.message ?: "unknown host"
                    )
                } catch (e: IOException) {
                    errorPair = Pair<ConnectionError, String>(
                        ConnectionError.IO,
                        e.message ?: "io"
                    )
                }

                // errorPair stays null on success. Posting makes ResultDispatcher run on the
                // handler's thread rather than on this worker.
                uiHandler.post(ResultDispatcher(errorPair, callback, 1))
            }
        }
    }

    /**
     * Fixes mode to 2, so run always takes the send branch.
     */
    constructor(
        uiHandler: Handler,
        ip: String,
        port: Int,
        data: ByteArray,
        callback: PrintCallback
    ) {
        this.mode = 2
        this.uiHandler = uiHandler
        this.ip = ip
        this.port = port
        this.data = data
        this.callback = callback
        this.items = null
        this.activity = null
        this.state = null
    }
}
