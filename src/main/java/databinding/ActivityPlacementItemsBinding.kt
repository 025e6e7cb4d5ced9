package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_placement_items: title, "hide placed" toggle, scanned cell, state view, lines, submit button. */
class ActivityPlacementItemsBinding(
    val root: LinearLayout,
    val headerTitle: TextView,
    val placedToggle: CheckBox,
    val cellLabel: TextView,
    val stateView: TsdStateView,
    val listView: ListView,
    val submitButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPlacementItemsBinding {
            val root = inflater.inflate(R.layout.activity_placement_items, null, false) as LinearLayout
            return ActivityPlacementItemsBinding(
                root,
                root.findViewById(R.id.headerTitle),
                root.findViewById(R.id.placedToggle),
                root.findViewById(R.id.cellLabel),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.submitButton),
            )
        }
    }
}
