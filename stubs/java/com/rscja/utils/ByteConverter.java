/*
 * Stand-in for the byte formatting helper of the RFID reader SDK (com.rscja.utils.ByteConverter), which no
 * registry serves.
 */
package com.rscja.utils;

public class ByteConverter {
    /** The first [length] bytes as space-separated hex, for logs. */
    public static String bytesToString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) sb.append(String.format("%02X ", data[i] & 0xFF));
        return sb.toString().trim();
    }
}
