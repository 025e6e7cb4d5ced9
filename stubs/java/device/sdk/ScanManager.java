/*
 * Stand-in for the Point Mobile scanner service client (device.sdk.ScanManager), a device SDK that no
 * registry serves. The scan service is played by decode(): it keeps the last decoded label and, in the
 * USERMSG result mode (0), announces it with the "device.common.USERMSG" broadcast, after which the app
 * pulls it with aDecodeGetResult().
 */
package device.sdk;

import android.content.Context;
import android.content.Intent;

import device.common.DecodeResult;

import java.nio.charset.StandardCharsets;

public class ScanManager {

    private static final int RESULT_USERMSG = 0;

    private static volatile int resultType = 2;
    private static volatile byte[] lastDecode = new byte[0];

    public int aDecodeGetResultType() {
        return resultType;
    }

    public void aDecodeSetResultType(int type) {
        resultType = type;
    }

    public void aDecodeGetResult(DecodeResult result) {
        byte[] data = lastDecode;
        result.decodeValue = data.clone();
        result.decodeLength = data.length;
    }

    public String aDecodeGetCharset() {
        return "UTF-8";
    }

    /** The scan service decodes [barcode] (trigger pulled over a label). */
    public static void decode(Context context, String barcode) {
        lastDecode = barcode.getBytes(StandardCharsets.UTF_8);
        if (resultType == RESULT_USERMSG) {
            context.sendBroadcast(new Intent("device.common.USERMSG"));
        }
    }
}
