/*
 * Inflates the placement orders layout and holds its four views, found by id once at inflation.
 */
package widgets

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_placement_orders: [rootLayout] is the root, [yearPicker] the title, [dayPicker] the order list, [monthPicker] the state view. */
class ActivityPlacementOrdersBinding(
    val rootLayout: LinearLayout,
    val yearPicker: TextView,
    val dayPicker: ListView,
    val monthPicker: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPlacementOrdersBinding {
            // Inflated without a parent, so the screen attaches the root; the cast requires the
            // layout's root to be a LinearLayout.
            val root = inflater.inflate(R.layout.activity_placement_orders, null, false) as LinearLayout
            // Arguments are positional, so their order must follow the constructor.
            return ActivityPlacementOrdersBinding(
                root,
                root.findViewById(R.id.titleView),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.state_view),
            )
        }
    }
}
