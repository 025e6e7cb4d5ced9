/*
 * Stand-in for the scan option ids of the barcode engine SDK (com.quatevia.barcodecore), which no registry
 * serves: the options DecodeEngine reads and sets, each with the id sent to the service.
 */
package com.quatevia.barcodecore;

public enum ScanOptionType {
    Aimer(1), DiagMode(2), AE(3), Torch(4);

    private final int val;

    ScanOptionType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
