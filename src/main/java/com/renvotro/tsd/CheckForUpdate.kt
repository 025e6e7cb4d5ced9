/*
 * Menu action that starts one background update check, showing a short toast before the worker
 * thread is launched.
 */
package com.renvotro.tsd

import android.widget.Toast

internal class CheckForUpdate(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        // pendingFlag stops a second tap from starting another check while one is still pending.
        if (activity.pendingFlag) return
        activity.pendingFlag = true
        Toast.makeText(activity, 2131690331, Toast.LENGTH_SHORT).show()
        Thread(UpdateCheckRunnable(activity, 1)).start()
    }
}
