/*
 * Inflates the ready-to-ship orders layout and keeps its title, state view and order list as
 * fields resolved once.
 */
package widgets

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_ready_to_ship_orders: the title, the state view and the order list. */
class ActivityReadyToShipOrdersBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val stateView: TsdStateView,
    val listView: ListView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityReadyToShipOrdersBinding {
            // No parent is given, so the caller attaches the root; the cast throws unless the
            // layout's root is a LinearLayout.
            val root = inflater.inflate(R.layout.activity_ready_to_ship_orders, null, false) as LinearLayout
            return ActivityReadyToShipOrdersBinding(
                root,
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.listView),
            )
        }
    }
}
