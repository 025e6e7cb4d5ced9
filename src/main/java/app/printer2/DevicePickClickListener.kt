/*
 * Handles a click in one of two roles chosen by tag. With tag 0 it sends a fixed CPCL QR script
 * over Bluetooth to the MAC held in selectedMacRef. Any other tag stores the clicked device's
 * address into that same reference, so a device must be picked before a send can go out.
 */
package app.printer2

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.view.View
import android.widget.Toast
import app.prefs.TsdPrefs
import app.tasks.RegexMatch
import com.renvotro.tsd.R
import kotlin.jvm.internal.Ref

/** Tag 0 sends the CPCL QR label to the selected printer; any other tag stores the picked device. */
class DevicePickClickListener(
    val selectedMacRef: Ref.ObjectRef<String>,
    val primary: Any,
    val secondary: Any,
    val tag: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (tag) {
            0 -> {
                // primary and secondary are untyped; with tag 0 they must be an Activity and
                // TsdPrefs, or these casts throw ClassCastException.
                val activity = primary as Activity
                val prefs = secondary as TsdPrefs
                // An empty MAC means no device has been picked yet, so only a toast is shown and
                // nothing is sent.
                if (selectedMacRef.element.isEmpty()) {
                    Toast.makeText(activity, R.string.diag_test_no_printer, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.diag_test_sending, Toast.LENGTH_SHORT).show()
                    val script = (
                        "! U1 setvar \"density\" \"5\"\r\n" +
                            "! DF WHSQR.FMT\r\n" +
                            "! 0 200 200 320 1\r\n" +
                            "T 4 0 60 10 \\\\\r\n" +
                            "B QR 60 50 M 2 U 6\r\n" +
                            "MA,\\\\\r\n" +
                            "ENDQR\r\n" +
                            "FORM\r\n" +
                            "PRINT\r\n"
                        ).toByteArray(Charsets.US_ASCII)
                    BluetoothConnector.sendBytes(activity, selectedMacRef.element, script, RegexMatch(prefs, 14, activity))
                }
            }
            else -> {
                // Other tags expect a BluetoothDevice and a name reference; a device without a
                // name falls back to its address.
                val device = primary as BluetoothDevice
                val selectedName = secondary as Ref.ObjectRef<String>
                selectedMacRef.element = device.address
                selectedName.element = device.name ?: device.address
            }
        }
    }

}
