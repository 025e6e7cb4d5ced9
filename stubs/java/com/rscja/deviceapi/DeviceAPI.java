/*
 * Stand-in for the native bridge of the RFID reader SDK (com.rscja.deviceapi.DeviceAPI), a device that no
 * registry serves. No reader is attached here: every call reports that nothing was received.
 */
package com.rscja.deviceapi;

public class DeviceAPI {
    private static final DeviceAPI INSTANCE = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return INSTANCE;
    }

    public byte[] UHFInventorySingleRecvData(byte[] data, int length) {
        return null;
    }

    public byte[] UHFUSBGetTagsDataRecvData(byte[] data, int length) {
        return null;
    }

    public char[] UHFInventorySingleEPCTIDUSER() {
        return null;
    }

    public int UHFGetReceived_EX2(char[] buffer) {
        return -1;
    }

    public int UHFSetEPCUserMode(char mode, int address, int length, int flag) {
        return -1;
    }
}
