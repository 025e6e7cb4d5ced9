// Stand-in for a Bluetooth label printer, which is a device: a Robolectric shadow of BluetoothDevice whose
// serial-port sockets hand what the app writes to a LabelPrinter, which keeps it in its file.
// Use: @Config(shadows = BluetoothPrinterShadow.class) and set BluetoothPrinterShadow.printer.
package com.renvotro.tsd.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class BluetoothPrinterShadow extends ShadowBluetoothDevice {

    /** Where each connection's bytes go. */
    public static LabelPrinter printer;

    /** A new socket each time (a printer takes one job per connection). */
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        printer.keep(shadow.getOutputStreamSink());
        return socket;
    }
}
