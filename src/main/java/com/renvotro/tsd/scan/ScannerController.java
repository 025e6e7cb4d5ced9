/*
 * Static scanner control shared by all callers: resetScanner and checkDeviceSupport gate work on
 * the volatile scanning flag and the device maker, and queue ScanTask jobs on one background
 * thread. readLicenseKey reads a key from external storage, and stopScanner stops the Zebra soft
 * decoder, swallowing any error.
 */
package com.renvotro.tsd.scan;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zebra.adc.decoder.Barcode2DWithSoft;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.scan.input.ScanTask;

/**
 * Initializes and controls the barcode scanner.
 */
public abstract class ScannerController {

    /**
     * Single thread, so queued ScanTask jobs run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile Function1<? super String, Unit> scanner;
    /**
     * Volatile so a write on one thread is seen by resetScanner on another.
     */
    public static volatile boolean scanning;
    public static volatile Context appContext;

    // Manufacturers for which scanner initialization is started
    public static final LinkedHashSet knownDevices;

    static {
        // mapCapacity(2) sizes the set for the two entries; insertion order is kept.
        LinkedHashSet devices = new LinkedHashSet(MapsKt.mapCapacity(2));
        for (String device : new String[]{"SIM", "handheld"}) {
            devices.add(device);
        }
        knownDevices = devices;
    }

    public static void checkDeviceSupport() {
        Iterable devices = knownDevices;
        boolean supported = false;

        for (String it : (Iterable<String>) devices) {
            // Case-insensitive, so a maker reported as "sim" or "HANDHELD" still matches.
            if (StringsKt.equals(android.os.Build.MANUFACTURER, it, true)) {
                supported = true;
                break;
            }
        }

        if (!supported) {
            // Left false on an unsupported device, so each resetScanner call repeats this check.
            scanning = false;
            return;
        }

        executor.execute(new ScanTask(5));
    }

    // First line of the license file, or "" if it is missing or unreadable
    public static String readLicenseKey() {
        try {
            File file = new File("/sdcard/.IA400S_License");
            if (!file.exists()) return "";
            // 8192-char buffer; only the first line is read.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), Charsets.UTF_8), 8192);
            String line;
            // closeFinally receives the reader on both paths, with the throwable when readLine failed and
            // null otherwise.
            try {
                line = reader.readLine();
            } catch (Throwable t) {
                CloseableKt.closeFinally(reader, t);
                // The rethrow lands in the outer catch, so a read error still returns "".
                throw t;
            }
            CloseableKt.closeFinally(reader, null);
            return line == null ? "" : line;
        } catch (Throwable t) {
            // Any throwable, such as an IOException or SecurityException on storage access, yields
            // "".
            return "";
        }
    }

    // Runs the device check when not scanning; otherwise queues the scanner task
    public static void resetScanner() {
        if (!scanning) {
            checkDeviceSupport();
        } else {
            executor.execute(new ScanTask(4));
        }
    }

    public static void stopScanner() {
        try {
            // Errors from getInstance or stopScan are swallowed, so stopping never throws.
            Barcode2DWithSoft.getInstance().stopScan();
        } catch (Throwable ignored) {}
    }
}
