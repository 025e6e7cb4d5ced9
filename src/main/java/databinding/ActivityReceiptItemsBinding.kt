package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_receipt_items: the order title, the search field, the lines, the totals and the submit button. */
class ActivityReceiptItemsBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val searchInput: EditText,
    val stateView: TsdStateView,
    val listView: ListView,
    val statusText: TextView,
    val submitButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityReceiptItemsBinding {
            val root = inflater.inflate(R.layout.activity_receipt_items, null, false) as LinearLayout
            return ActivityReceiptItemsBinding(
                root,
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.searchInput),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.listView),
                root.findViewById(R.id.statusText),
                root.findViewById(R.id.submitButton),
            )
        }
    }
}
