/*
 * Adapts a Kotlin no-argument function to an Android dialog click listener; the dialog and button
 * index passed to onClick are ignored.
 */
package app.scan.input;

import android.content.DialogInterface;


/** Dialog button listener. */
public final class ClickHandler implements DialogInterface.OnClickListener {

    public final kotlin.jvm.functions.Function0<kotlin.Unit> callback;

    public ClickHandler(kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // A null callback turns the click into a no-op.
        if (callback != null) {
            callback.invoke();
        }
    }
}
