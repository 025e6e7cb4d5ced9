/*
 * Starts license work from a LicenseActivity button, with the action chosen by kind. Each branch
 * reads trimmed fields through the activity's binding and shows the fill-fields error when a
 * required one is blank. Otherwise it marks the screen busy and runs the work on a new thread, so
 * the click handler does no network work itself.
 */
package app.license

import android.view.View
import app.tasks.TaskRunnable
import com.google.android.material.textfield.TextInputEditText
import com.renvotro.tsd.R
import com.renvotro.tsd.license.LicenseActivity

class LicenseButtonListener(val activity: LicenseActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val screen = activity
        // Kind 0 needs both the license key and the company code; every other kind needs only the
        // key.
        when (kind) {
            0 -> {
                val keyBinding = screen.binding
                val key = (keyBinding.licenseKeyInput as TextInputEditText).text.toString().trim()
                val codeBinding = screen.binding
                val code = (codeBinding.companyInput as TextInputEditText).text.toString().trim()
                // Whitespace-only input counts as empty because it was trimmed first, so "  "
                // shows an error instead of activating.
                if (key.length == 0 || code.length == 0) {
                    val message = screen.getString(R.string.license_fill_fields)
                    screen.showError(message)
                } else {
                    screen.setBusy(true)
                    // The argument order must match LicenseTask kind 0, which casts them back as
                    // activity, key and code.
                    Thread(LicenseTask(screen, key, code, 0)).start()
                }
                return
            }
            else -> {
                // Only the license key is needed here
                val keyBinding = screen.binding
                val key = (keyBinding.licenseKeyInput as TextInputEditText).text.toString().trim()
                if (key.length == 0) {
                    val message = screen.getString(R.string.license_fill_fields)
                    screen.showError(message)
                } else {
                    screen.setBusy(true)
                    Thread(TaskRunnable(screen, 2, key)).start()
                }
                return
            }
        }
    }
}
