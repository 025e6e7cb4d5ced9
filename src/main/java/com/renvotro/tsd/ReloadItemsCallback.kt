package com.renvotro.tsd

// Restarts loading of the feedback list.
class ReloadItemsCallback(private val activity: FeedbackActivity) : () -> Unit {
    /**
     * Has no effect while loadStarted is still set.
     */
    override fun invoke() {
        activity.loadItems()
    }
}
