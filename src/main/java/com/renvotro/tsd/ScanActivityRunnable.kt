/*
 * Runs one of two jobs for a scan activity: taskType 0 opens the orders WebSocket, and any other
 * value loads feedback.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.FeedbackApi
import com.renvotro.tsd.scan.BaseScanActivity2

class ScanActivityRunnable(val scanActivity: BaseScanActivity2, val taskType: Int) : Runnable {
    override fun run() {
        if (taskType == 0) {
            val activity = scanActivity as AssemblyOrdersActivity
            // Skipped when the activity is closing.
            if (!activity.isFinishing) {
                activity.connectWebSocket()
            }
        } else {

            val activity=scanActivity as FeedbackActivity
            // The list is fetched on the thread running this runnable, and the result is posted to
            // mainHandler as a type 1 task that updates the feedback screen.
            val (list,errorMessage)= FeedbackApi.list(activity)
            activity.mainHandler.post(
                ActivityTaskRunnable(
                    activity,
                    errorMessage,
                    list
                ))
        }
    }
}
