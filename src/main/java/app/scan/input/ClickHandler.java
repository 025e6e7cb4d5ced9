package app.scan.input;

import android.content.DialogInterface;

import p1.NoArgCallback;

/** Dialog button listener. */
public final class ClickHandler implements DialogInterface.OnClickListener {

    public final NoArgCallback callback;

    public ClickHandler(NoArgCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // A null callback makes the click a no-op; which button was pressed is ignored.
        if (callback != null) {
            callback.invoke();
        }
    }
}
