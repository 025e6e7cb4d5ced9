/*
 * Stateless PrintErrorDialog subtype whose shared object is held in instance.
 */
package app.license;

import app.printer.PrintErrorDialog;

public final class Granted extends PrintErrorDialog {
    public static final Granted instance = new Granted();
}
