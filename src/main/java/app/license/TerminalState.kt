/*
 * State telling LicenseTask to store this reason as terminal JSON.
 */
package app.license

import app.printer.PrintErrorDialog

data class TerminalState(val reason: String) : PrintErrorDialog() {
    override fun toString(): String = "Terminal(reason=$reason)"
}
