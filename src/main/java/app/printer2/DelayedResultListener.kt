/*
 * Print callback that, after either outcome, posts a ConnectionTester with the same attempt, items
 * and selection to the handler 8000 ms later. An error first shows PrintErrorDialog and passes 0
 * as the last argument, while success passes 1.
 */
package app.printer2

import android.os.Handler
import app.printer.PrintErrorDialog
import kotlin.jvm.internal.Ref

class DelayedResultListener(
    val attempt: Int,
    val activity: android.app.Activity,
    val handler: Handler,
    val items: List<Pair<String, ByteArray>>,
    val selected: Ref.ObjectRef<String>,
) : PrintCallback {
    override fun onError(kind: ConnectionError, message: String) {
        PrintErrorDialog.show(activity, kind, message)
        handler.postDelayed(ConnectionTester(attempt, items, activity, selected, handler, 0), 8000)
    }
    override fun onSuccess() {
        handler.postDelayed(ConnectionTester(attempt, items, activity, selected, handler, 1), 8000)
    }
}
