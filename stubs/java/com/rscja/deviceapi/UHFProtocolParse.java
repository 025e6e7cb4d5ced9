/*
 * Stand-in for the frame parser base of the RFID reader SDK (com.rscja.deviceapi.UHFProtocolParse), which no
 * registry serves: logging and the tag record parse that the USB parser builds on.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utils.ByteConverter;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class UHFProtocolParse {
    private static final String TAG = "DeviceAPI_UHFProtocolParse";

    public abstract UHFTAGInfo parseInventorySingleTagData(byte[] data);

    public abstract ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data);

    public abstract byte[] getReadTagSendData();

    /** A tag record: 2 PC bytes, then the EPC. Null when shorter than the PC. */
    protected UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] record) {
        if (record == null || record.length < 2) return null;
        UHFTAGInfo info = new UHFTAGInfo();
        info.setPc(hex(Arrays.copyOfRange(record, 0, 2)));
        info.setEPC(hex(Arrays.copyOfRange(record, 2, record.length)));
        return info;
    }

    private static String hex(byte[] b) {
        return ByteConverter.bytesToString(b, b.length).replace(" ", "");
    }

    protected void PrintLog(String msg) {
        Log.d(TAG, msg);
    }

    protected void PrintLog(byte[] data) {
        PrintLog(data, data.length);
    }

    protected void PrintLog(byte[] data, int length) {
        Log.d(TAG, ByteConverter.bytesToString(data, length));
    }
}
