package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_picking_places: title, order header, state view, places and the print and carrier buttons. */
class ActivityPickingPlacesBinding(
    val root: LinearLayout,
    val tsdHeader: TextView,
    val placesHeader: TextView,
    val tsdState: TsdStateView,
    val placesList: ListView,
    val printButton: Button,
    val dlPreorderButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPickingPlacesBinding {
            val root = inflater.inflate(R.layout.activity_picking_places, null, false) as LinearLayout
            return ActivityPickingPlacesBinding(
                root,
                root.findViewById(R.id.tsdHeader),
                root.findViewById(R.id.placesHeader),
                root.findViewById(R.id.state_view),
                root.findViewById(R.id.placesList),
                root.findViewById(R.id.printButton),
                root.findViewById(R.id.dlPreorderButton),
            )
        }
    }
}
