package widgets

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_warehouse: the warehouse list, its state view and the title. */
class WarehouseBinding(
    val root: LinearLayout,
    val listView: ListView,
    val stateView: TsdStateView,
    val titleView: TextView,
)
