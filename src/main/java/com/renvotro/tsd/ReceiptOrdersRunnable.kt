/*
 * Runs a receipt orders screen action picked by variant: reconnect the web socket unless
 * finishing, show a loading message only while no orders are listed, or reload the orders.
 */
package com.renvotro.tsd


class ReceiptOrdersRunnable(val activity: ReceiptOrdersActivity, val variant: Int) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                if (!activity.isFinishing) {
                    activity.connectWebSocket()
                }
            }
            1 -> {
                if (activity.orders.isEmpty()) {
                    activity.setLoading(false)
                    activity.binding.monthPicker.showProgress(activity.getString(R.string.loading_orders))
                }
            }
            else -> activity.loadOrders()
        }
    }
}
