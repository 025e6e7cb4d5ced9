/*
 * Runs a delayed step for the orders screen: action 0 connects the web socket unless the activity
 * is finishing, and any other action shows progress while no orders exist.
 */
package com.renvotro.tsd

class PickingOrdersRunnable(
    private val activity: PickingOrdersActivity,
    private val action: Int
) : Runnable {

    override fun run() = with(activity) {
        when (action) {
            0 -> if (!isFinishing) {
                connectWebSocket()
            }
            else -> if (orders.isEmpty()) {
                setLoading(false)
                binding.stateView.showProgress(getString(R.string.loading_orders))
            }
        }
    }
}
