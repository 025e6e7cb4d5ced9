/*
 * Wraps an inflated top bar and finds its three captions once; the view must contain header_title,
 * header_subtitle and header_role.
 */
package widgets

import android.view.View
import android.widget.TextView
import com.renvotro.tsd.R

/** The licence screen's top bar: its caption and two side captions. */
class LicenseHeaderBinding(val root: View, val caption: TextView, val subtitle: TextView, val role: TextView) {
    companion object {
        fun bind(view: View): LicenseHeaderBinding = LicenseHeaderBinding(
            view, view.findViewById(R.id.header_title), view.findViewById(R.id.header_subtitle), view.findViewById(R.id.header_role))
    }
}
