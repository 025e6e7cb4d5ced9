/*
 * Wraps an included header view and resolves its icon and three captions once, by the same ids the
 * connection settings header uses.
 */
package widgets

import android.view.View
import android.widget.TextView
import com.renvotro.tsd.R

/**
 * The views of include_header: [monthNames] is the header icon (it opens feedback), [monthPicker] the
 * user name, [yearPicker] the role and [textSub] the warehouse.
 */
class HeaderBinding(
    val root: View,
    val monthNames: View,
    val monthPicker: TextView,
    val yearPicker: TextView,
    val textSub: TextView,
) {
    companion object {
        /**
         * The view passed must be the header's root, since the ids are searched from it downward.
         */
        fun bind(view: View) = HeaderBinding(
            view,
            view.findViewById(R.id.logo),
            view.findViewById(R.id.caption),
            view.findViewById(R.id.role),
            view.findViewById(R.id.caption_center),
        )
    }
}
