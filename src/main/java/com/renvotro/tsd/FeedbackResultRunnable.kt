/*
 * Applies the result of a feedback submission. It clears the submitting flag and restores the
 * submit button in every case. Only on success does it save the phone and email encrypted in prefs
 * and close the screen.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.FeedbackApi

class FeedbackResultRunnable(
    val activity: FeedbackCreateActivity,
    val result: FeedbackApi.Result,
    val phone: String,
    val email: String
) : Runnable {

    override fun run() {
        activity.submitting = false
        activity.binding.submitButton.isEnabled = true
        activity.setButtonLoading(activity.binding.submitButton, false)
        if (result.ok) {
            activity.prefs.setEncryptedPref("feedback_phone", phone)
            activity.prefs.setEncryptedPref("feedback_email", email)
            Toast.makeText(activity, 2131689672, Toast.LENGTH_SHORT).show()
            activity.finish()
        } else {
            Toast.makeText(activity, 2131689671, Toast.LENGTH_SHORT).show()
        }
    }
}
