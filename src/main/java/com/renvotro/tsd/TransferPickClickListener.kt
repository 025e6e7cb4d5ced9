/*
 * Opens the activity's picker over the same warehouse list for either side of a transfer: mode 0
 * passes TransferFromSelected and any other mode passes TransferToSelected, each with its own
 * string resource as the title.
 */
package com.renvotro.tsd

import android.view.View

/** Выбор склада-отправителя (mode 0) и склада-получателя в TransferActivity. */
class TransferPickClickListener(
    val activity: TransferActivity,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> activity.picker.show(
                activity.getString(2131690316), activity.warehouses, TransferFromSelected(activity)
            )
            else -> activity.picker.show(
                activity.getString(2131690325), activity.warehouses, TransferToSelected(activity)
            )
        }
    }
}
