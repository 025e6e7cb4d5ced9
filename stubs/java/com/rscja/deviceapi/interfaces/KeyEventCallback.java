/*
 * Stand-in for the trigger key callback of the RFID reader SDK (com.rscja.deviceapi.interfaces), which no
 * registry serves.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keycode);
}
