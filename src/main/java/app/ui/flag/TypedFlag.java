/*
 * Two distinct shared instances, fast and slow, of a PrintErrorDialog subclass.
 */
package app.ui.flag;

import app.printer.PrintErrorDialog;

public final class TypedFlag extends PrintErrorDialog {

    public static final TypedFlag fast = new TypedFlag();

    public static final TypedFlag slow = new TypedFlag();
}
