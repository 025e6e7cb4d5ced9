/*
 * Stand-in for the scanner settings service interface (com.scanservice.Delegate) that com.obmeren.ScannerConfig
 * forwards to, which no registry serves. No scanner service runs here, so each setting is accepted and dropped.
 */
package com.scanservice;

import android.content.Context;

public interface Delegate {
    default void setEnabled(Context context, boolean enabled) {
    }

    default void enableBarcodeType(Context context, int type) {
    }

    default void disableBarcodeType(Context context, int type) {
    }

    default void setCodeType(Context context, int type) {
    }

    default void setPriorityType(Context context, int type) {
    }

    default void setVibrateLevel(Context context, int level) {
    }

    default void setBeep(Context context, boolean enabled) {
    }

    default void setVibrate(Context context, boolean enabled) {
    }

    default void setBeepVolume(Context context, int volume) {
    }

    default void setScanDelay(Context context, int delay) {
    }

    default void setScanMode(Context context, int mode) {
    }

    default void setPreview(Context context, boolean enabled) {
    }

    default void setHighlight(Context context, boolean enabled) {
    }

    default void setLocked(Context context, boolean enabled) {
    }

    default void setAutoFocus(Context context, boolean enabled) {
    }

    default void setLight(Context context, boolean enabled) {
    }

    default void setLightLevel(Context context, int level) {
    }

    default void setSuffix(Context context, String suffix) {
    }

    default void setLabel(Context context, String label) {
    }

    default void setTag(Context context, String tag) {
    }

    default void setRange(Context context, int min, int max) {
    }

    default void setKeyValue(Context context, String key, String value) {
    }

    default void reset(Context context) {
    }
}
