/*
 * Stateless PrintErrorDialog subtype whose shared object is held in instance.
 */
package app.license;

import app.printer.PrintErrorDialog;

public final class Allowed extends PrintErrorDialog {
    public static final Allowed instance = new Allowed();
}
