/*
 * Forwards every click to PrinterCompat.populateBluetoothDevices, passing the radio group, text
 * view, activity and the MAC and name references for that call to fill.
 */
package app.printer2

import android.app.Activity
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import app.printer.PrinterCompat
import kotlin.jvm.internal.Ref

/** Fills the radio group with the Bluetooth devices on click. */
class ModeSelectClickListener(
    val radioGroup: RadioGroup,
    val textView: TextView,
    val activity: Activity,
    val macRef: Ref.ObjectRef<String>,
    val nameRef: Ref.ObjectRef<String>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        PrinterCompat.populateBluetoothDevices(radioGroup, textView, activity, macRef, nameRef)
    }
}
