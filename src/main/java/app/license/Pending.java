/*
 * Stateless PrintErrorDialog subtype whose shared object is held in instance.
 */
package app.license;

import app.printer.PrintErrorDialog;

public final class Pending extends PrintErrorDialog {
    public static final Pending instance = new Pending();
}
