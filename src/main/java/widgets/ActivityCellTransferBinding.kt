package widgets

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_cell_transfer: title, source cell, summary, scan hint, positions, step and new-transfer buttons, back to menu. */
class ActivityCellTransferBinding(
    val root: LinearLayout,
    val txtTitle: TextView,
    val txtSourceCell: TextView,
    val txtSummary: TextView,
    val scanHint: TextView,
    val stateView: TsdStateView,
    val listPositions: ListView,
    val btnAction: Button,
    val btnNewTransfer: Button,
    val backButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCellTransferBinding {
            val root = inflater.inflate(R.layout.activity_cell_transfer, null, false) as LinearLayout
            return ActivityCellTransferBinding(
                root, root.findViewById(R.id.titleText), root.findViewById(R.id.textName), root.findViewById(R.id.subText),
                root.findViewById(R.id.hintText), root.findViewById(R.id.state_view), root.findViewById(R.id.list),
                root.findViewById(R.id.acceptButton), root.findViewById(R.id.btn_secondary), root.findViewById(R.id.back_button),
            )
        }
    }
}
