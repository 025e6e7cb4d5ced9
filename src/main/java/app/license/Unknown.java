/*
 * Stateless PrintErrorDialog subtype whose shared object is held in instance.
 */
package app.license;

import app.printer.PrintErrorDialog;

public final class Unknown extends PrintErrorDialog {
    public static final Unknown instance = new Unknown();
}
