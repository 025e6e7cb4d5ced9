package widgets

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_production_stages: the stage list, its state view and the title. */
class ActivityProductionStagesBinding(
    val root: LinearLayout,
    val list: ListView,
    val stateView: TsdStateView,
    val title: TextView,
)
