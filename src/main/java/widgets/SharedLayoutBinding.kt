/*
 * Holds only the header's root; none of its captions is looked up here.
 */
package widgets

import android.view.View

/** The header shared by the screens (include_header): user, role and warehouse captions. */
class SharedLayoutBinding(val root: View) {
    companion object {
        fun bind(view: View): SharedLayoutBinding = SharedLayoutBinding(view)
    }
}
