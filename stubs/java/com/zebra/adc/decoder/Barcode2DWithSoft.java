/*
 * Stand-in for the soft 2D decoder engine of the handheld terminals (com.zebra.adc.decoder.Barcode2DWithSoft),
 * a device SDK that no registry serves. There is no imager here: the label under the scan window is what
 * present() was last given, and a triggered scan() decodes it to the registered callback the way the engine
 * does, on the calling (worker) thread.
 */
package com.zebra.adc.decoder;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class Barcode2DWithSoft {

    /** Receives each decode: symbology id, data length and the raw data bytes. */
    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    private static final Barcode2DWithSoft INSTANCE = new Barcode2DWithSoft();
    private static volatile String presented;

    private volatile boolean powerOn;
    private volatile ScanCallback callback;
    private volatile String license = "";

    public static Barcode2DWithSoft getInstance() {
        return INSTANCE;
    }

    /** Puts a label in front of the scan window (null: nothing to read). */
    public static void present(String barcode) {
        presented = barcode;
    }

    public synchronized boolean open(Context context) {
        powerOn = context != null;
        return powerOn;
    }

    public synchronized void close() {
        powerOn = false;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setLicense_IA400S(String key) {
        license = key == null ? "" : key;
    }

    public void setNoDisplayMode() {
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /** One trigger pull: decodes the presented label, if any, to the callback. */
    public void scan() {
        ScanCallback cb = callback;
        String label = presented;
        if (!powerOn || cb == null || label == null) return;
        byte[] data = label.getBytes(StandardCharsets.UTF_8);
        cb.onScanComplete(0, data.length, data);
    }

    public void stopScan() {
    }
}
