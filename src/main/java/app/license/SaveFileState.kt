/*
 * State telling LicenseTask to save this license file string.
 */
package app.license

import app.printer.PrintErrorDialog

data class SaveFileState(val file: String) : PrintErrorDialog() {
    override fun toString(): String = "SaveFile(file=$file)"
}
