/*
 * Delivers a print outcome to a PrintCallback on whichever thread's Handler runs it. A null pair
 * means success; otherwise the error kind and message go to onError. Every mode value takes the
 * same path.
 */
package app.printer2

class ResultDispatcher(
    val first: Pair<ConnectionError, String>?,
    val second: PrintCallback,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val result = first
                val callback = second
                // Null is how BackgroundTask reports a send that had no error.
                if (result == null) {
                    callback.onSuccess()
                } else {
                    callback.onError(
                        result.first,
                        result.second
                    )
                }
            }
            else -> {
                val result = first
                val callback = second
                if (result == null) {
                    callback.onSuccess()
                } else {
                    callback.onError(
                        result.first,
                        result.second
                    )
                }
            }
        }
    }
}
