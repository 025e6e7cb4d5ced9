/*
 * Inflates the connection settings layout and resolves its title, header captions, three address
 * fields, device label, buttons and the areas block with its own state view and container, all
 * once.
 */
package widgets

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.renvotro.tsd.R
import com.renvotro.tsd.ui.TsdStateView

/** Views of activity_connection_settings. */
class ConnectionSettingsBinding(
    val root: View,
    val titleView: TextView,
    val header: Header,
    val serverUrlInput: EditText,
    val wsProxyUrlInput: EditText,
    val wsBaseIdInput: EditText,
    val deviceIdLabel: TextView,
    val testButton: Button,
    val statusView: TsdStateView,
    val areasLayout: LinearLayout,
    val areasState: TsdStateView,
    val areasContainer: LinearLayout,
    val refreshButton: Button,
    val saveButton: Button,
) {
    /** The header: logo, user name, role and warehouse. */
    class Header(val logoView: View, val monthPicker: TextView, val yearPicker: TextView, val textSub: TextView)

    companion object {
        fun inflate(inflater: LayoutInflater): ConnectionSettingsBinding {
            // Kept as a plain View with no cast, and inflated without a parent, so the caller
            // attaches it.
            val root = inflater.inflate(R.layout.activity_connection_settings, null, false)
            // The header ids are looked up in this same root, so the settings layout must contain
            // them: caption feeds monthPicker, role yearPicker and caption_center textSub.
            val header = Header(
                root.findViewById(R.id.logo), root.findViewById(R.id.caption),
                root.findViewById(R.id.role), root.findViewById(R.id.caption_center),
            )
            // Arguments are positional and must keep the constructor's order.
            return ConnectionSettingsBinding(
                root, root.findViewById(R.id.titleView), header,
                root.findViewById(R.id.serverUrlInput), root.findViewById(R.id.wsProxyUrlInput),
                root.findViewById(R.id.wsBaseIdInput), root.findViewById(R.id.deviceIdLabel),
                root.findViewById(R.id.testButton), root.findViewById(R.id.statusView),
                root.findViewById(R.id.areasLayout), root.findViewById(R.id.areasState),
                root.findViewById(R.id.areasContainer), root.findViewById(R.id.refreshButton),
                root.findViewById(R.id.saveButton),
            )
        }
    }
}
