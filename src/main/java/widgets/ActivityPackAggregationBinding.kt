/*
 * Wraps a pack aggregation view the caller already has, finding its title, summary, search field,
 * state view, entry list and four buttons by id once.
 */
package widgets

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/**
 * Views of activity_pack_aggregation: [firstButton] makes the pack, [secondButton] and [fourthButton]
 * clear the buffer (the fourth one of another warehouse), [thirdButton] closes the screen.
 */
class ActivityPackAggregationBinding(
    val root: View,
    val titleText: TextView,
    val summaryText: TextView,
    val searchInput: EditText,
    val stateView: TsdStateView,
    val entryList: ListView,
    val firstButton: Button,
    val secondButton: Button,
    val thirdButton: Button,
    val fourthButton: Button,
) {
    companion object {
        /**
         * Nothing is inflated here, so every id below must exist under the given root; views go in
         * by position, so their order must follow the constructor's parameters.
         */
        fun bind(root: View) = ActivityPackAggregationBinding(
            root,
            root.findViewById(R.id.titleText),
            root.findViewById(R.id.summaryText),
            root.findViewById(R.id.searchInput),
            root.findViewById(R.id.state_view),
            root.findViewById(R.id.entryList),
            root.findViewById(R.id.firstButton),
            root.findViewById(R.id.secondButton),
            root.findViewById(R.id.thirdButton),
            root.findViewById(R.id.fourthButton),
        )
    }
}
