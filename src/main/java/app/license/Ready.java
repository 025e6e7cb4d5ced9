/*
 * PrinterCompat subtype built with argument 0, with a shared instance.
 */
package app.license;

import app.printer.PrinterCompat;

public final class Ready extends PrinterCompat {
    public static final Ready instance = new Ready();

    public Ready() {
        super(0);
    }
}
