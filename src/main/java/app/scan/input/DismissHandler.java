/*
 * Adapts a Kotlin no-argument function to an Android dialog dismiss listener, ignoring which
 * dialog was dismissed.
 */
package app.scan.input;

import android.content.DialogInterface;


/** Dialog onDismiss listener. */
public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final kotlin.jvm.functions.Function0<kotlin.Unit> callback;

    public DismissHandler(kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // A null callback makes dismissal do nothing.
        if (callback != null) {
            callback.invoke();
        }
    }
}
