/*
 * Inflates the resorting layout and resolves its title, state view, hint, list, summary and submit
 * button once, for the screen to read as fields.
 */
package widgets

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_resorting: title, scan hint, cell balances, summary and the submit button. */
class ActivityResortingBinding(
    val root: LinearLayout,
    val header: TextView,
    val stateView: TsdStateView,
    val scanHint: TextView,
    val list: ListView,
    val summary: TextView,
    val submitButton: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityResortingBinding {
            val root = inflater.inflate(R.layout.activity_resorting, null, false) as LinearLayout
            // Ids differ from field names: titleText feeds header, hintText scanHint, subText
            // summary and acceptButton submitButton; arguments are positional, so the order must
            // follow the constructor.
            return ActivityResortingBinding(
                root, root.findViewById(R.id.titleText), root.findViewById(R.id.state_view), root.findViewById(R.id.hintText),
                root.findViewById(R.id.list), root.findViewById(R.id.subText), root.findViewById(R.id.acceptButton),
            )
        }
    }
}
