/*
 * Runs one scanner or connection job chosen by the integer action, so a single Runnable type can
 * be posted for several jobs. Actions 0 to 3 forward to HeaderLogo, FeedbackState and
 * FeedbackWsHub. Action 4 triggers a scan and 5 opens or reopens the Barcode2DWithSoft scanner,
 * updating ScannerController.scanning. Any other value reads the latest decode from
 * ScannerSupport.scanManager and posts non-empty text to ScannerSupport.mainHandler. Exceptions in
 * the scanner branches (4, 5 and the default) are caught and never leave run.
 */
package app.scan.input;

import android.content.Context;
import android.util.Log;

import com.renvotro.tsd.net.FeedbackState;
import com.renvotro.tsd.net.FeedbackWsHub;
import com.renvotro.tsd.scan.ScanCallback;
import com.renvotro.tsd.scan.ScanTextNotifier;
import com.renvotro.tsd.scan.ScannerController;
import com.renvotro.tsd.scan.ScannerSupport;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import device.common.DecodeResult;
import device.sdk.ScanManager;
import kotlin.text.StringsKt;

public final class ScanTask implements Runnable {
    public final int action;

    public ScanTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                HeaderLogo.refreshLogos();
                break;
            case 1:
                FeedbackState.INSTANCE.runPendingCallback();
                break;
            case 2:
                FeedbackWsHub.INSTANCE.stopIfBackground();
                break;
            case 3:
                FeedbackWsHub.INSTANCE.reconnectIfForeground();
                break;
            case 4:
                try {
                    // Failures are ignored, so an unavailable scanner simply produces no scan.
                    Barcode2DWithSoft.getInstance().scan();
                } catch (Throwable t) { /* best effort */
                }
                break;
            case 5:
                try {
                    Barcode2DWithSoft w = Barcode2DWithSoft.getInstance();
                    // Skips reinitialising only when already marked scanning and powered on;
                    // either one being false forces a full reopen.
                    if (!ScannerController.scanning || !w.isPowerOn()) {
                        try {
                            // A license failure is swallowed so the open below is still attempted.
                            w.setLicense_IA400S(ScannerController.readLicenseKey());
                        } catch (Throwable ignored) { /* best effort */
                        }
                        // A powered scanner is closed first and given 500 ms before open is called
                        // again.
                        if (w.isPowerOn()) {
                            w.close();
                            Thread.sleep(500);
                        }
                        Context app = ScannerController.appContext;
                        // Without an application context nothing is opened and the scanning flag
                        // keeps its old value.
                        if (app != null) {
                            boolean opened = w.open(app);
                            if (opened) {
                                try {
                                    w.setNoDisplayMode();
                                } catch (Throwable ig) { /* best effort */
                                }
                                // The scan callback is attached only after a successful open.
                                w.setScanCallback(new ScanCallback());
                            }
                            // Stores the open result, so a failed open lets the next action 5
                            // retry.
                            ScannerController.scanning = opened;
                            Log.e("HardwareScanner", "scanner open: " + opened);
                        }
                    }
                } catch (Throwable t) {
                    // Any exception, including an interrupted sleep, marks the scanner as not
                    // scanning so a later action 5 retries.
                    ScannerController.scanning = false;
                    Log.e("HardwareScanner", "scanner init error", t);
                }
                break;
            default:
                try {
                    ScanManager m = ScannerSupport.scanManager;
                    // This break leaves the switch, so without a manager no result is read.
                    if (m == null) break;
                    DecodeResult dr = ScannerSupport.lastResult;
                    // The DecodeResult is created once and kept in ScannerSupport for reuse across
                    // pulls.
                    if (dr == null) {
                        dr = new DecodeResult();
                        ScannerSupport.lastResult = dr;
                    }
                    // The value recycle returns replaces dr before the manager fills it.
                    dr = dr.recycle();
                    m.aDecodeGetResult(dr);
                    String s = TsdHelpers.decodeTextBytes(dr.decodeLength, dr.decodeValue);
                    // When the decoded bytes yield nothing, falls back to the result's own string
                    // form, using the manager's charset unless it is null, empty or "unknown" in
                    // any letter case.
                    if (s.length() <= 0) {
                        String raw = "";
                        try {
                            String cs = m.aDecodeGetCharset();
                            if (cs == null || cs.length() == 0 || cs.equalsIgnoreCase("unknown")) {
                                raw = dr.toString();
                            } else {
                                raw = dr.toString(cs);
                            }
                        } catch (Throwable ig) { /* best effort */
                        }
                        // On an exception raw stays empty; otherwise whitespace is trimmed, so a
                        // whitespace-only result becomes empty.
                        if (raw != null) raw = StringsKt.trim((CharSequence) raw).toString();
                        s = raw != null ? raw : "";
                    }
                    // Empty text is dropped; only real content reaches the notifier.
                    if (s.length() > 0) {
                        final String fs = s;
                        // The notifier gets the text and the value 1 and runs on the handler's
                        // thread, not this one.
                        ScannerSupport.mainHandler.post(new ScanTextNotifier(fs, 1));
                    }
                } catch (Throwable t) {
                    Log.e("PointMobileScanner", "pull result failed", t);
                }
                break;
        }
    }
}
