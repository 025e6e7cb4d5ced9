/*
 * Posted action for the placement orders screen: mode 0 connects the WebSocket unless the activity
 * is finishing, and other modes hide the list and show loading progress only while no orders are
 * loaded.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ui.TsdStateView

class PlacementOrdersRunnable(private val activity: PlacementOrdersActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (!activity.isFinishing) activity.connectWebSocket()
            }
            else -> {
                if (activity.orders.isEmpty()) {
                    activity.setListVisible(false)
                    activity.binding.monthPicker.showProgress(activity.getString(R.string.loading_orders))
                }
            }
        }
    }
}
