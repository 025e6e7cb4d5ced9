/*
 * Handles two PackingListActivity buttons, chosen by mode: 0 asks the server for a new box on the
 * current order, and any other value closes the box being viewed. Each path acts only in its
 * matching activity state and when no request is in flight. It sets the loading flag before
 * enqueuing and passes the asynchronous result to a dedicated callback. The user token is read
 * decrypted from prefs on each click.
 */
package com.renvotro.tsd

import android.view.View
import com.renvotro.tsd.net.CloseBoxRequest
import com.renvotro.tsd.net.PackingListRequest

/** New box button (0) and close current box button (any other mode). */
class PackingListClickListener(
    private val activity: PackingListActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> { // New box
                if (activity.state != PackingListActivity.State.BOXES) return
                val order = activity.order
                // Checking loading and setting it before enqueue ignores repeated taps while a
                // request is still pending.
                if (order != null && !activity.loading) {
                    activity.setLoading(true)
                    val request = PackingListRequest(
                        orderGuid = order.guid,
                        boxGuid = "",
                        items = emptyList()
                    )
                    activity.apiClient.createService()
                        .postPackingList(activity.prefs.getDecryptedPref("user_token"), request)
                        .enqueue(CreateNewBoxCallback(activity))
                }
            }
            else -> { // Close current box
                if (activity.state != PackingListActivity.State.BOX_ITEMS) return
                val box = activity.box
                if (box != null && !activity.loading) {
                    val order = activity.order ?: return
                    activity.setLoading(true)
                    activity.apiClient.createService()
                        .closePackingList(activity.prefs.getDecryptedPref("user_token"), CloseBoxRequest(order.guid, box.boxGuid))
                        .enqueue(CloseCurrentBoxCallback(activity, box))
                }
            }
        }
    }
}
