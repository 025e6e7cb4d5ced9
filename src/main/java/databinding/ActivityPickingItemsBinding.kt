package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_picking_items: order, cell and hint lines, the picked filter, the lines and the confirm button. */
class ActivityPickingItemsBinding(
    val root: LinearLayout,
    val orderLabel: TextView,
    val cellView: TextView,
    val hintView: TextView,
    val stateView: TsdStateView,
    val pickedFilter: CheckBox,
    val listView: ListView,
    val confirmButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPickingItemsBinding {
            val root = inflater.inflate(R.layout.activity_picking_items, null, false) as LinearLayout
            return ActivityPickingItemsBinding(
                root,
                root.findViewById(R.id.orderLabel),
                root.findViewById(R.id.cellView),
                root.findViewById(R.id.hintView),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.pickedFilter),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.confirmButton),
            )
        }
    }
}
