/*
 * PrinterCompat subtype built with argument 0, with a shared instance.
 */
package app.license;

import app.printer.PrinterCompat;

public final class Loading extends PrinterCompat {
    public static final Loading instance = new Loading();

    public Loading() {
        super(0);
    }
}
