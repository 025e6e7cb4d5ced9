/*
 * Inflates the receipt orders layout and holds its four views, found by id once at inflation.
 */
package widgets

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_receipt_orders: [monthNames] is the root, [yearPicker] the title, [dayPicker] the order list, [monthPicker] the state view. */
class ActivityReceiptOrdersBinding(
    val monthNames: LinearLayout,
    val yearPicker: TextView,
    val dayPicker: ListView,
    val monthPicker: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityReceiptOrdersBinding {
            // Inflated without a parent, so the screen attaches the root; the cast requires a
            // LinearLayout root.
            val root = inflater.inflate(R.layout.activity_receipt_orders, null, false) as LinearLayout
            // The root goes into monthNames; the other arguments are positional, so their order
            // must follow the constructor.
            return ActivityReceiptOrdersBinding(
                root,
                root.findViewById(R.id.titleView),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.state_view),
            )
        }
    }
}
