/*
 * Inflates the inventory documents layout and gathers its views once, so the screen reads them
 * from fields instead of searching the view tree again.
 */
package widgets

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_inventory_documents: title, document list and its state view. */
class ActivityInventoryDocumentsBinding(
    val root: LinearLayout,
    val title: TextView,
    val list: ListView,
    val state: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityInventoryDocumentsBinding {
            // No parent is given, so the caller attaches the root itself; the cast throws if the
            // layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_inventory_documents, null, false) as LinearLayout
            return ActivityInventoryDocumentsBinding(
                root, root.findViewById(R.id.title), root.findViewById(R.id.list), root.findViewById(R.id.state),
            )
        }
    }
}
