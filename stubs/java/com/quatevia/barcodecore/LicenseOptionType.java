/*
 * Stand-in for the licence option ids of the barcode engine SDK (com.quatevia.barcodecore), which no
 * registry serves; LicenseEngine sends the id to the licence service.
 */
package com.quatevia.barcodecore;

public enum LicenseOptionType {
    License(1);

    private final int val;

    LicenseOptionType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
