package bindings

import android.widget.LinearLayout
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_provisioning: the root and the state view with the hint, progress and errors. */
class ProvisioningBinding(val root: LinearLayout, val state: TsdStateView)
