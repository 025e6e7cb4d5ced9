/*
 * Spinner adapter that displays items but ticks the drop-down row whose entry at the same position
 * in values equals the shared selected element.
 */
package app.printer2

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import kotlin.jvm.internal.Ref

class CheckedSpinnerAdapter(
    context: android.app.Activity,
    items: List<String>,
    val values: List<String>,
    val selected: Ref.ObjectRef<String>,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        if (view is CheckedTextView) {
            // values must cover every position in items. Setting false explicitly clears a tick
            // left on a recycled convertView.
            view.isChecked = values[position] == selected.element
        }
        return view
    }
}
