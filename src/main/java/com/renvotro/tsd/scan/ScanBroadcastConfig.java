package com.renvotro.tsd.scan;

import java.util.List;

/**
 * Broadcast actions and extra keys under which scanners deliver barcodes.
 */
public final class ScanBroadcastConfig {

    /**
     * Both lists are fixed at class load. When a broadcast carries several of these extras, the
     * order callers check them decides which wins.
     */
    public static final List scanActions;

    static {
        scanActions = f1.h_2.P(new String[]{
                "com.obmeren.broadcast",
                "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
                "android.intent.action.SCAN_RESULT_BROADCAST",
                "com.android.server.scannerservice.broadcast",
                "com.obmeren.service.broadcast"
        });
    }

    public static final List extraKeys = f1.h_2.P(new String[]{
            "data",
            "EXTRA_BARCODE_DECODING_DATA",
            "barcode",
            "scannerdata",
            "SCAN_RESULT",
            "barcode_string",
            "value"
    });
}
