/*
 * Spinner listener that writes the chosen string from items into the shared selected reference,
 * whatever mode is. When nothing is selected, the reference keeps its last value.
 */
package app.printer2

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class ItemSelectionListener(
    val selected: Ref.ObjectRef<String>,
    val items: List<String>,
    val mode: Int,
) : AdapterView.OnItemSelectedListener {

    private fun onNothingSelectedModeZero(parent: AdapterView<*>?) {
    }

    private fun onNothingSelectedOtherMode(parent: AdapterView<*>?) {
    }

    /**
     * position indexes items directly, so items must line up with the adapter's rows.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (mode) {
            0 -> {
                selected.element = items[position]
            }
            else -> {
                selected.element = items[position]
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
