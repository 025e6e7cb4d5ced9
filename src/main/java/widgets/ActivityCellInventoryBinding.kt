package widgets

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_cell_inventory: title, cell, counted list, confirm and next-cell buttons, done text, back-to-menu row. */
class ActivityCellInventoryBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val cellText: TextView,
    val stateView: TsdStateView,
    val list: ListView,
    val doneText: TextView,
    val confirmButton: Button,
    val doneButton: Button,
    val actionsRow: View,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCellInventoryBinding {
            val root = inflater.inflate(R.layout.activity_cell_inventory, null, false) as LinearLayout
            return ActivityCellInventoryBinding(
                root, root.findViewById(R.id.titleText), root.findViewById(R.id.textName),
                root.findViewById(R.id.state_view), root.findViewById(R.id.list), root.findViewById(R.id.statusText),
                root.findViewById(R.id.acceptButton), root.findViewById(R.id.btn_secondary), root.findViewById(R.id.back_button),
            )
        }
    }
}
