/*
 * PrinterCompat subtype built with argument 0, with a shared instance.
 */
package app.license;

import app.printer.PrinterCompat;

public final class Idle extends PrinterCompat {
    public static final Idle instance = new Idle();

    public Idle() {
        super(0);
    }
}
