package bindings

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.renvotro.tsd.ui.TsdStateView

/** Views of the production transfer screen (layout `activity`), as ProductionTransferActivity looks them up. */
class ActivityProductionTransferBinding(
    val root: LinearLayout,
    val filterButton: MaterialButton,
    val acceptButton: Button,
    val listView: ListView,
    val stateView: TsdStateView,
    val titleView: TextView,
)
