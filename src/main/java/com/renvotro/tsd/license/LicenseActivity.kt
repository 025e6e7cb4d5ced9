/*
 * Shows the license state and takes a company and license key, with each of the two buttons wired
 * to its own LicenseButtonListener. onCreate binds the views by hand into LicenseBinding. It fills
 * the key field from an unexpired cached license and otherwise from the stored "license_key"
 * preference. A cached license goes through showLicenseInfo, which writes its details and any
 * block reason into the state view; otherwise only a reason text or the entry prompt is shown.
 * setBusy, errorMessage and the show* helpers are public and are not called inside this class.
 */
package com.renvotro.tsd.license

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.viewbinding.ViewBindings
import bindings.LicenseBinding
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvotro.tsd.R
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.InlineStateKind
import com.renvotro.tsd.ui.TsdStateView
import app.license.Blocked
import app.license.LicenseButtonListener
import app.license.LicenseInfo
import app.printer.PrintErrorDialog
import app.prefs.TsdPrefs
import widgets.LicenseHeaderBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the stored license state and the license key entry.
 */
class LicenseActivity : BaseScanActivity2() {

    /**
     * Both are assigned in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding : LicenseBinding
    lateinit var prefs: TsdPrefs
    /**
     * Formats expiry timestamps as day.month.year, for example 31.12.2030, in the device's default
     * locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())


    companion object {
        // 0 means no block reason, 1 is a missing license
        private const val REASON_NONE = 0
        // REASON_MISSING never gets its own reason line, because reasonMessage(1) would only
        // return the plain entry prompt.
        private const val REASON_MISSING = 1

        // Maps a block reason to a string resource in two steps, first code to key and then key to
        // text. For 2 the key is "expired" and the result is R.string.license_blocked_expired,
        // while 1 falls to the else branch and gives the entry prompt. For 0 or any value outside
        // 1..5 it throws NoWhenBranchMatchedException, so callers here screen out 0 and 1 first.
        fun reasonMessage(reason: Int): Int {
            val key = when (reason) {
                1 -> "missing"
                2 -> "expired"
                3 -> "revoked"
                4 -> "credentials"
                5 -> "grace"
                else -> throw NoWhenBranchMatchedException()
            }
            return when (key) {
                "expired" -> R.string.license_blocked_expired
                "grace" -> R.string.license_blocked_grace
                "credentials" -> R.string.license_blocked_credentials
                "revoked" -> R.string.license_blocked_revoked
                else -> R.string.license_enter_prompt
            }
        }
    }




    // Scanned barcodes are not used here, the user only gets a hint
    override fun processBarcode(barcode: String) {
        Toast.makeText( this, getString(R.string.activation_code_scanned), Toast.LENGTH_LONG ).show()

    }

    /**
     * Turns an error code into readable text. The startsWith check runs first, so any code
     * beginning with "network", such as "network_timeout", gets the network message. Codes not
     * listed are returned unchanged, so the raw code still reaches the user.
     */
    fun errorMessage( code : String ) : String = when {
        code.startsWith("network") -> getString(R.string.license_err_network)
        code == "no_server_url" -> getString(R.string.license_err_no_url)
        code == "unknown_license" -> getString(R.string.license_err_unknown)
        code == "bad_activation_code" -> getString(R.string.license_err_bad_code)
        code == "license_revoked" -> getString(R.string.license_err_revoked)
        code == "license_expired" -> getString(R.string.license_err_expired)
        code == "no_free_seats" -> getString(R.string.license_err_no_seats)
        code == "not_activated" -> getString(R.string.license_err_not_activated)
        else -> code
    }

    /**
     * Passing false only re-enables the buttons; the state view keeps showing progress until a
     * show* call replaces it.
     */
    fun setBusy(busy: Boolean) {
        (binding.activateButton as Button).isEnabled = !busy
        (binding.secondaryButton as Button).isEnabled = !busy
        if (busy) {
            (binding.stateView as TsdStateView).showProgress(getString(R.string.license_working))
        }
    }

    fun showError(message: String) = binding.stateView.showInlineMessage(InlineStateKind.ERROR, message)

    fun showSuccess(message: String) = binding.stateView.showInlineMessage(InlineStateKind.SUCCESS, message)

    fun showInfo(message: String) = binding.stateView.showInlineMessage(InlineStateKind.INFO, message)

    /**
     * Builds company, key and formatted expiry into one multi-line message, then fills the key
     * field, makes the secondary button visible and relabels the activate button.
     */
    fun showLicenseInfo(info: LicenseInfo, reason: Int) {
        val sb = StringBuilder()
        sb.append(getString(R.string.activation_license_company, info.company))
            .append('\n')
            .append(getString(R.string.activation_license_number, info.licenseKey))
            .append('\n')
            .append(
                getString(
                    R.string.activation_license_expires,
                    dateFormat.format(Date(info.expiresAtMs))
                )
            )
        // Once the current time passes refreshAfterMs, a pending sync line is added, even when
        // expiry is still far off.
        if (System.currentTimeMillis() > info.refreshAfterMs) {
            sb.append('\n').append(getString(R.string.activation_pending_sync))
        }
        // Same screen as in onCreate: reasons 0 and 1 add no line, which also keeps reasonMessage
        // from being called with 0, where it would throw.
        if (reason != REASON_NONE && reason != REASON_MISSING) {
            sb.append('\n').append(getString(reasonMessage(reason)))
        }
        (binding.stateView as TsdStateView).showInlineMessage(2, sb.toString() )
        (binding.licenseKeyInput as TextInputEditText).setText(info.licenseKey)

        (binding.secondaryButton as Button).visibility = View.VISIBLE
        (binding.activateButton as Button).text = getString(R.string.activation_done)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent; the root is cast to LinearLayout below, so the layout's root
        // must be one.
        val view = layoutInflater.inflate(R.layout.license, null, false)
        // A view the layout must contain; a missing one fails with its resource name
        fun <T : View> findRequired(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val activateButton = findRequired<Button>(R.id.btn_activate)
        val secondaryButton = findRequired<Button>(R.id.btn_secondary)
        val companyInput = findRequired<TextInputEditText>(R.id.et_company)
        val licenseKeyInput = findRequired<TextInputEditText>(R.id.et_license_key)
        val toolbar = LicenseHeaderBinding.bind(findRequired<View>(R.id.include_toolbar))
        // These two lookups keep no result; they only make a layout that lacks the input layouts
        // fail here.
        findRequired<TextInputLayout>(R.id.layout_company)
        findRequired<TextInputLayout>(R.id.layout_license_key)
        val stateView = findRequired<TsdStateView>(R.id.state_view)
        val titleView = findRequired<TextView>(R.id.tv_title)
        val root = view as LinearLayout
        // The arguments must follow the order of LicenseBinding's constructor parameters.
        binding = LicenseBinding(root, activateButton, secondaryButton, companyInput, licenseKeyInput, toolbar, stateView, titleView)
        setContentView(root)
        prefs = TsdPrefs(this)

        binding.title.text = getString(R.string.button_EditCode)

        // The title and the toolbar caption show the same text, and the toolbar's subtitle and
        // role views are hidden on this screen.
        binding.toolbar.caption.text = getString(R.string.button_EditCode)
        binding.toolbar.subtitle.visibility = View.GONE
        binding.toolbar.role.visibility = View.GONE


        // A cached license counts only up to its expiry: at exactly expiresAtMs it is still used,
        // and one millisecond later cached is null.
        val cached = PrintErrorDialog.cachedLicense(this)
            ?.takeIf { System.currentTimeMillis() <= it.expiresAtMs }

        //
        // Licence Key EditText
        //
        var licenseKeyText = cached?.licenseKey?.takeIf { it.isNotEmpty() }
            ?: prefs.prefs.getString("license_key", "") ?: ""
        (binding.licenseKeyInput as TextInputEditText)
            .setText( licenseKeyText )


        // The company is filled in whether or not a cached license exists.
        var company = PrintErrorDialog.companyName(this)
        (binding.companyInput as TextInputEditText).setText(company)




        // Any state that is not Blocked, null included, counts as no reason.
        val reason = (PrintErrorDialog.currentState(this) as? Blocked)?.reason
            ?: REASON_NONE
        // With a cached license the full details are shown; otherwise the state view gets either
        // the reason text or the entry prompt, never both.
        if (cached != null) {
            showLicenseInfo(cached, reason)
        } else {
            if (reason != REASON_NONE && reason != REASON_MISSING) {
                (binding.stateView as TsdStateView).showInlineMessage(1, getString(reasonMessage(reason)) )
            } else {
                (binding.stateView as TsdStateView).showInlineMessage(1, getString(R.string.license_enter_prompt))
            }
        }

        (binding.activateButton as Button).setOnClickListener(LicenseButtonListener(this, 0) )
        (binding.secondaryButton as Button).setOnClickListener(LicenseButtonListener(this, 1))
    }

    override fun isTouchGuardEnabled(): Boolean {
        return false
    }


}
