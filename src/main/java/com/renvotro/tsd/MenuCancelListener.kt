/*
 * Flags the menu activity as user-cancelled whenever a dialog is cancelled.
 */
package com.renvotro.tsd

import android.content.DialogInterface

class MenuCancelListener(private val activity: MenuActivity) :
        DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        activity.cancelledByUser = true
    }
}
