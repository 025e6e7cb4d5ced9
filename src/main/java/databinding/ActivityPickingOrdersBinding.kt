package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_picking_orders: the title, the state view and the order list. */
class ActivityPickingOrdersBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val stateView: TsdStateView,
    val ordersList: ListView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPickingOrdersBinding {
            val root = inflater.inflate(R.layout.activity_picking_orders, null, false) as LinearLayout
            return ActivityPickingOrdersBinding(
                root,
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.ordersList),
            )
        }
    }
}
