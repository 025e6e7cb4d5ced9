/*
 * Holds only the bar's root; no child view is resolved.
 */
package widgets

import android.view.View

/** The screen's top bar (the view with id toolbar). */
class ToolbarBinding(val root: View) {
    companion object {
        fun bind(view: View) = ToolbarBinding(view)
    }
}
