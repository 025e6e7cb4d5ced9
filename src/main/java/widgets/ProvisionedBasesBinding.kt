package widgets

import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_provisioned_bases: the list of bases, its state view and the title. */
class ProvisionedBasesBinding(
    val root: LinearLayout,
    val list: ListView,
    val state: TsdStateView,
    val title: TextView,
)
