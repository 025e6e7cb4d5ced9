/*
 * Wraps an already inflated caption row and finds its text once, by the id caption.
 */
package widgets

import android.view.View
import android.widget.TextView
import com.renvotro.tsd.R

/** The caption row of the report screens: [dayPicker] is its text. */
class DatePickerBinding(val root: View, val dayPicker: TextView) {
    companion object {
        fun bind(view: View) = DatePickerBinding(view, view.findViewById(R.id.caption))
    }
}
