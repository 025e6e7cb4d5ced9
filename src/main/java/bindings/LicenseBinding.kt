package bindings

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.renvotro.tsd.ui.TsdStateView
import widgets.LicenseHeaderBinding

/**
 * Views of the licence screen (layout license). The company field holds the activation code; the
 * secondary button deactivates.
 */
class LicenseBinding(
    val root: LinearLayout,
    val activateButton: Button,
    val secondaryButton: Button,
    val companyInput: TextInputEditText,
    val licenseKeyInput: TextInputEditText,
    val toolbar: LicenseHeaderBinding,
    val stateView: TsdStateView,
    val title: TextView,
)
