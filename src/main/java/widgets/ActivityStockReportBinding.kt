package widgets

import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_stock_report. */
class ActivityStockReportBinding(
    val root: LinearLayout,
    val backButton: Button,
    val emptyHint: TextView,
    val datePicker: DatePickerBinding,
    val listView: ListView,
    val stateView: TsdStateView,
    val title: TextView,
    val subtitle: TextView,
)
