package com.renvotro.tsd.scan;

/**
 * State for debouncing duplicate barcode scans.
 */
public final class ScanDebounceState {
    /**
     * Window in milliseconds for treating a repeated barcode as a duplicate.
     */
    public final long debounceMillis = 800L;
    public String lastBarcode = "";
    public long lastScanTime = Long.MIN_VALUE;
}
