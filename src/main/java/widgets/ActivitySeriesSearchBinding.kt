/*
 * Inflates the series search layout and resolves its title, input, button, state view, summary and
 * result list once.
 */
package widgets

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_series_search: title, search field and button, state view, single-match summary and match list. */
class ActivitySeriesSearchBinding(
    val root: LinearLayout,
    val headerText: TextView,
    val searchInput: EditText,
    val searchButton: Button,
    val stateView: TsdStateView,
    val summaryText: TextView,
    val resultList: ListView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySeriesSearchBinding {
            // Inflated without a parent, so the caller attaches the root; the cast needs a
            // LinearLayout root.
            val root = inflater.inflate(R.layout.activity_series_search, null, false) as LinearLayout
            // Ids map to fields by position: editText to searchInput, acceptButton to
            // searchButton, subText to summaryText and list to resultList.
            return ActivitySeriesSearchBinding(
                root, root.findViewById(R.id.titleText), root.findViewById(R.id.editText),
                root.findViewById(R.id.acceptButton), root.findViewById(R.id.state_view),
                root.findViewById(R.id.subText), root.findViewById(R.id.list),
            )
        }
    }
}
