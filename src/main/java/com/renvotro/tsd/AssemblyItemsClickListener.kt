/*
 * Routes clicks on the assembly items screen by mode: mode 0 opens the order comment, loading it
 * over the API first when it is not yet held by the activity, and any other mode submits the
 * assembly.
 */
package com.renvotro.tsd

import android.view.View

class AssemblyItemsClickListener(private val activity: AssemblyItemsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val comment = activity.orderComment
                if (comment != null) {
                    OrderCommentActivity.start(activity, activity.orderTitle, comment)
                } else if (!activity.commentRequestPending) {
                    activity.commentRequestPending = true
                    activity.showProgress(activity.getString(R.string.order_comment_loading))
                    activity.apiClient.createService().getAssemblyOrders(
                        token = activity.prefs.getDecryptedPref("user_token"),
                        warehouse = activity.prefs.warehouseGuid.takeIf { it.isNotEmpty() },
                        addressType = null
                    ).enqueue(OpenOrderCommentCallback(activity))
                }
            }
            else -> activity.submitAssembly()
        }
    }
}
