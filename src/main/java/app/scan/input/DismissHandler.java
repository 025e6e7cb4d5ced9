package app.scan.input;

import android.content.DialogInterface;

import p1.NoArgCallback;

/** Dialog onDismiss listener. */
public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final NoArgCallback callback;

    public DismissHandler(NoArgCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // A null callback makes dismissal a no-op; nothing else happens here.
        if (callback != null) {
            callback.invoke();
        }
    }
}
