package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of the line-collecting scan screens (activity_base_scan); screens show the rows they use. */
class BaseScanActivityBinding(
    val root: View,
    val titleView: TextView,
    val pickerRow: View,
    val fromButton: Button,
    val toButton: Button,
    val warehouseButton: Button,
    val stateView: TsdStateView,
    val listView: ListView,
    val actionButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): BaseScanActivityBinding {
            val root = inflater.inflate(R.layout.activity_base_scan, null, false)
            return BaseScanActivityBinding(
                root, root.findViewById(R.id.titleView), root.findViewById(R.id.pickerRow),
                root.findViewById(R.id.fromButton), root.findViewById(R.id.toButton),
                root.findViewById(R.id.warehouseButton), root.findViewById(R.id.state_view),
                root.findViewById(R.id.listView), root.findViewById(R.id.actionButton),
            )
        }
    }
}
