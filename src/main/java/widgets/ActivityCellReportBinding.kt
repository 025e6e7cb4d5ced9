package widgets

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_cell_report: title, cell name and its caption row, balances list, empty hint and button. */
class ActivityCellReportBinding(
    val root: LinearLayout,
    val titleView: TextView,
    val cellNameLabel: TextView,
    val cellNameRow: DatePickerBinding,
    val listView: ListView,
    val hintView: TextView,
    val button: Button,
    val stateView: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCellReportBinding {
            val root = inflater.inflate(R.layout.activity_cell_report, null, false) as LinearLayout
            return ActivityCellReportBinding(
                root, root.findViewById(R.id.title), root.findViewById(R.id.nameText),
                DatePickerBinding.bind(root.findViewById(R.id.date_picker)), root.findViewById(R.id.list_view),
                root.findViewById(R.id.empty_hint), root.findViewById(R.id.back_button), root.findViewById(R.id.state_view),
            )
        }
    }
}
