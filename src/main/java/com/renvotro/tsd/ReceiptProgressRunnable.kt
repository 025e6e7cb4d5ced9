/*
 * Reports progress for the given stage and line map from a background thread. If reportProgress
 * returns false, it posts ReceiptItemsRunnable kind 0 on the UI thread.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.ReceiptProgressApi
import org.json.JSONObject

class ReceiptProgressRunnable(
    val activity: ReceiptItemsActivity,
    val stage: Int,
    val linesMap: JSONObject
) : Runnable {

    override fun run() {
        if (!ReceiptProgressApi.reportProgress(activity, activity.prefs.warehouseGuid,
                activity.orderGuid, stage, linesMap))
            activity.runOnUiThread(ReceiptItemsRunnable(activity, 0))
    }
}
