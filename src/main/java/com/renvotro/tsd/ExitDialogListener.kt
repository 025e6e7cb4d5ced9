/*
 * Handles exit-dialog button clicks. Mode 0 closes every activity in the task and then kills the
 * process; any other mode marks the menu as user-cancelled and dismisses the dialog.
 */
package com.renvotro.tsd

import android.content.DialogInterface

class ExitDialogListener(
        private val activity: MenuActivity,
        private val mode: Int
) : DialogInterface.OnClickListener {
    // Mode 0 = exit app, other = cancel exit
    override fun onClick(di: DialogInterface, i: Int) {
        when (mode) {
            0 -> {
                activity.finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            }
            else -> {
                activity.cancelledByUser = true
                di.dismiss()
            }
        }
    }
}
