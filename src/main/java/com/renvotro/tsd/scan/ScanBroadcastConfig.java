/*
 * Holds fixed lists of five broadcast action strings and seven extra-key names, both built once at
 * class load in the order written.
 */
package com.renvotro.tsd.scan;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Broadcast actions and extra keys under which scanners deliver barcodes.
 */
public final class ScanBroadcastConfig {

    public static final List<String> scanActions;

    static {
        scanActions = CollectionsKt.listOf(new String[]{
                "com.obmeren.broadcast",
                "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
                "android.intent.action.SCAN_RESULT_BROADCAST",
                "com.android.server.scannerservice.broadcast",
                "com.obmeren.service.broadcast"
        });
    }

    /**
     * Initialized by a field initializer, which runs after the static block above since Java
     * applies static initializers in textual order.
     */
    public static final List<String> extraKeys = CollectionsKt.listOf(new String[]{
            "data",
            "EXTRA_BARCODE_DECODING_DATA",
            "barcode",
            "scannerdata",
            "SCAN_RESULT",
            "barcode_string",
            "value"
    });
}
