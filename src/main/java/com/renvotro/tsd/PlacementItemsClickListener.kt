/*
 * Dispatches clicks on the placement items screen by mode: 0 submits all lines, 1 refreshes the
 * filtered list, and any other value goes to DoSubmitCallback.finishOnClick.
 */
package com.renvotro.tsd

import android.view.View

class PlacementItemsClickListener(private val activity: PlacementItemsActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.submitAll()
            1 -> activity.refreshFilteredList()
            else -> DoSubmitCallback.finishOnClick(activity, view)
        }
    }
}
