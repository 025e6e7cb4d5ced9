/*
 * Stand-in for the decode result of the Point Mobile scanner SDK (device.common.DecodeResult), filled by
 * the device.sdk.ScanManager stand-in.
 */
package device.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class DecodeResult {
    public byte[] decodeValue;
    public int decodeLength;

    /** Clears the result for the next decode and returns it. */
    public DecodeResult recycle() {
        decodeValue = null;
        decodeLength = 0;
        return this;
    }

    @Override
    public String toString() {
        return decodeValue == null ? "" : new String(decodeValue, 0, decodeLength, StandardCharsets.UTF_8);
    }

    public String toString(String charset) throws UnsupportedEncodingException {
        return decodeValue == null ? "" : new String(decodeValue, 0, decodeLength, charset);
    }
}
