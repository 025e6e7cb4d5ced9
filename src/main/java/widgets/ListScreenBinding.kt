/*
 * One layout serves the list screens; inflateDialogViews reuses the views from inflate, so both
 * produce a single tree per call.
 */
package widgets

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/**
 * Views of the list screens (activity_list_screen): yearPicker is the title, dayPicker the list,
 * monthPicker the state view and monthNames the button under the list (login: on to the warehouse
 * choice). The order lists, inflated by [inflateDialogViews], have no button: there monthNames is
 * the root.
 */
class ListScreenBinding(
    val root: LinearLayout,
    val yearPicker: TextView,
    val dayPicker: ListView,
    val monthPicker: TsdStateView,
    val monthNames: View,
) {
    val rootLayout: LinearLayout get() = root

    companion object {
        fun inflate(inflater: LayoutInflater): ListScreenBinding {
            val root = inflater.inflate(R.layout.activity_list_screen, null, false) as LinearLayout
            return ListScreenBinding(
                root, root.findViewById(R.id.title), root.findViewById(R.id.list),
                root.findViewById(R.id.state), root.findViewById(R.id.submitButton),
            )
        }

        fun inflateDialogViews(inflater: LayoutInflater): ListScreenBinding {
            val b = inflate(inflater)
            // GONE takes the button out of layout so the list gets its space; it stays in the
            // tree, only unreachable through this holder.
            b.monthNames.visibility = View.GONE
            // A new holder is needed because the fields are read-only; with the root in
            // monthNames, any later change to monthNames, such as its visibility, affects the
            // whole screen.
            return ListScreenBinding(b.root, b.yearPicker, b.dayPicker, b.monthPicker, b.root)
        }
    }
}
