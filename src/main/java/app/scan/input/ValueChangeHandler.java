/*
 * Adapts a Kotlin no-argument function to a NumberPicker value-change listener. The picker, old
 * value and new value are ignored.
 */
package app.scan.input;

import android.widget.NumberPicker;


/** NumberPicker value-change listener. */
public final class ValueChangeHandler implements NumberPicker.OnValueChangeListener {

    public final int kind;

    public final kotlin.jvm.functions.Function0<kotlin.Unit> callback;

    public ValueChangeHandler(kotlin.jvm.functions.Function0<kotlin.Unit> callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onValueChange(NumberPicker p, int a, int b) {
        // Both branches make the same call, whatever kind holds.
        switch (kind) {
            case 0:
                {
                    // The callback is not null-checked here, unlike the dialog handlers, so it
                    // must be non-null.
                    callback.invoke();
                    break;
                }
            default:
                {
                    callback.invoke();
                    break;
                }
        }
    }
}
