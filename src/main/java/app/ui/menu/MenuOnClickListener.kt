/*
 * Reacts to taps only when kind is 6; for any other kind, onClick does nothing.
 */
package app.ui.menu

import android.app.Activity
import android.content.Intent
import android.view.View
import com.renvotro.tsd.LoginActivity

/** Header taps; kind 6 is the user caption, which opens the login screen to change the user. */
class MenuOnClickListener(private val kind: Int, private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 6) {
            // CLEAR_TOP finishes any activities above an existing login screen instead of stacking
            // a second one.
            activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }
}
