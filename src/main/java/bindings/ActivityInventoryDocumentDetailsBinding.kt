/*
 * Holds the views of the inventory document details screen. inflate creates the layout detached
 * from any parent and fills the holder by looking each view up by id.
 */
package bindings

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_inventory_document_details: title, number, date, lines and the state view. */
class ActivityInventoryDocumentDetailsBinding(
    val root: LinearLayout,
    val title: TextView,
    val number: TextView,
    val date: TextView,
    val list: ListView,
    val state: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityInventoryDocumentDetailsBinding {
            // The layout is inflated with no parent and attachToRoot false, so the caller must
            // attach the root itself. The cast throws if the layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_inventory_document_details, null, false) as LinearLayout
            // The arguments are positional and must follow the constructor order: title, number,
            // date, list, state.
            return ActivityInventoryDocumentDetailsBinding(
                root, root.findViewById(R.id.title), root.findViewById(R.id.number), root.findViewById(R.id.date),
                root.findViewById(R.id.list), root.findViewById(R.id.state),
            )
        }
    }
}
