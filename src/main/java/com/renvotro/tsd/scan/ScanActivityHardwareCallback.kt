/*
 * Function object that passes each barcode it receives to the owner's handleBarcode.
 */
package com.renvotro.tsd.scan

class ScanActivityHardwareCallback(private val owner: ScanActivity) : (String) -> Unit {
    override fun invoke(barcode: String) {
        owner.handleBarcode(barcode)
    }
}
