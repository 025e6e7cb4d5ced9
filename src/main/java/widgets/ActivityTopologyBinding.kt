/*
 * Inflates the topology layout and resolves its title, state view, progress view, list and six add
 * buttons once, one button per level from section down to cell.
 */
package widgets

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_topology: title, state, progress, list and the add buttons of each level. */
class ActivityTopologyBinding(
    val root: LinearLayout,
    val titleView: TextView,
    val stateView: TsdStateView,
    val progressView: View,
    val listView: ListView,
    val groupsButton: Button,
    val roomsButton: Button,
    val lineButton: Button,
    val rackButton: Button,
    val tierButton: Button,
    val cellButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTopologyBinding {
            // No parent is passed, so the screen attaches the root; the cast requires a
            // LinearLayout root.
            val root = inflater.inflate(R.layout.activity_topology, null, false) as LinearLayout
            // groupsButton is bound to topology_add_section and roomsButton to topology_add_room;
            // the others follow their level ids, all in constructor order.
            return ActivityTopologyBinding(
                root, root.findViewById(R.id.title), root.findViewById(R.id.state_view),
                root.findViewById(R.id.topology_progress), root.findViewById(R.id.list_view),
                root.findViewById(R.id.topology_add_section), root.findViewById(R.id.topology_add_room),
                root.findViewById(R.id.topology_add_line), root.findViewById(R.id.topology_add_rack),
                root.findViewById(R.id.topology_add_tier), root.findViewById(R.id.topology_add_cell),
            )
        }
    }
}
