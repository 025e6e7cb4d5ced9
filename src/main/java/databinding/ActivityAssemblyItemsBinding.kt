package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_assembly_items: the order title, the order lines, the state view and the submit button. */
class ActivityAssemblyItemsBinding(
    val root: LinearLayout,
    val orderTitleView: TextView,
    val listView: ListView,
    val stateView: TsdStateView,
    val submitButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityAssemblyItemsBinding {
            val root = inflater.inflate(R.layout.activity_assembly_items, null, false) as LinearLayout
            return ActivityAssemblyItemsBinding(
                root,
                root.findViewById(R.id.orderTitleView),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.submitButton),
            )
        }
    }
}
