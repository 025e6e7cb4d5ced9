package widgets

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_feeder_install: title, selected feeder's status, the two buttons and the feeder list. */
class ActivityFeederInstallBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val statusText: TextView,
    val primaryButton: Button,
    val secondaryButton: Button,
    val feederList: ListView,
    val stateView: TsdStateView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFeederInstallBinding {
            val root = inflater.inflate(R.layout.activity_feeder_install, null, false) as LinearLayout
            return ActivityFeederInstallBinding(
                root, root.findViewById(R.id.titleText), root.findViewById(R.id.statusText),
                root.findViewById(R.id.acceptButton), root.findViewById(R.id.btn_secondary),
                root.findViewById(R.id.list), root.findViewById(R.id.state_view),
            )
        }
    }
}
