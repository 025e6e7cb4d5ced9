/*
 * Spinner listener for choosing a printer type: it stores the chosen value in the shared selected
 * reference and switches between the Bluetooth and network settings panels. Choosing
 * "zebra_bluetooth" also asks PrinterCompat to fill radioGroup with devices, passing statusView
 * and the shared macRef and nameRef references.
 */
package app.printer2

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import app.printer.PrinterCompat
import kotlin.jvm.internal.Ref

class PrinterTypeSelectListener(
    val selected: Ref.ObjectRef<String>,
    val items: List<String>,
    val bluetoothPanel: LinearLayout,
    val networkPanel: LinearLayout,
    val radioGroup: RadioGroup,
    val statusView: TextView,
    val activity: android.app.Activity,
    val macRef: Ref.ObjectRef<String>,
    val nameRef: Ref.ObjectRef<String>,
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val value = items[position]
        // The value is stored before the panels change, so the selection already holds the new
        // type even if the device listing below throws.
        selected.element = value
        // Exactly one panel is visible: "zebra_bluetooth" shows bluetoothPanel and hides
        // networkPanel, and any other value does the reverse.
        val isBluetooth = value == "zebra_bluetooth"
        bluetoothPanel.visibility = if (isBluetooth) View.VISIBLE else View.GONE
        networkPanel.visibility = if (isBluetooth) View.GONE else View.VISIBLE
        if (isBluetooth) {
            PrinterCompat.populateBluetoothDevices(radioGroup, statusView, activity, macRef, nameRef)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // ignore
    }
}
