/*
 * Starts FeedbackActivity from the owning ScanActivity, but skips it when the owner already is
 * that screen.
 */
package com.renvotro.tsd.scan

import android.content.Intent

class OpenFeedbackAction(private val owner: ScanActivity) : () -> Unit {
    override fun invoke() {
        if (owner !is com.renvotro.tsd.FeedbackActivity) {
            owner.startActivity(Intent(owner, com.renvotro.tsd.FeedbackActivity::class.java))
        }
    }
}
