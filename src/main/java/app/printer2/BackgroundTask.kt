/*
 * Runs blocking work off the main thread and posts the outcome back through a Handler. The mode
 * picks the job and fixes how the four untyped fields are cast. Mode 0 sends a print payload over
 * Bluetooth and passes the result to a PrintCallback through ResultDispatcher. Any other mode
 * submits feedback and posts a FeedbackResultRunnable to the activity's handler.
 */
package app.printer2

import android.content.Context
import android.os.Handler
import com.renvotro.tsd.FeedbackCreateActivity
import com.renvotro.tsd.FeedbackResultRunnable
import com.renvotro.tsd.net.FeedbackApi
import java.io.Serializable

class BackgroundTask(
    val context: Context,
    val first: String,
    val second: Serializable,
    val third: Any?,
    val fourth: Any?,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // Отправка задания на принтер по Bluetooth, результат — в главный поток
            0 -> {
                val name = first
                val payload = second as ByteArray
                val mainHandler = third as Handler
                val callback = fourth as PrintCallback

                // A null result means success. A thrown exception becomes a CONNECT error, whose
                // text falls back to the exception's class name when it has no message.
                val result: Pair<ConnectionError, String>? = try {
                    BluetoothConnector.sendJob(context, name, payload)
                } catch (e: Exception) {
                    Pair(ConnectionError.CONNECT, e.message ?: e.javaClass.simpleName)
                }

                mainHandler.post(ResultDispatcher(result, callback, 0))
            }
            else -> {
                val actualContext = context as FeedbackCreateActivity
                val type = first
                val text = second as String
                val phone = third as String
                val email = fourth as String
                val result = FeedbackApi.submit(
                    actualContext,
                    type,
                    text,
                    phone,
                    email
                )
                actualContext.mainHandler.post(FeedbackResultRunnable(
                    actualContext, result, phone, email
                ))
            }
        }
    }
}
