/*
 * Runs one step for ReceiptItemsActivity. Mode 0 shows the progress error state, mode 1 refreshes
 * the list, and any other mode reports completion through ReceiptItemsDoSubmit.reportComplete.
 */
package com.renvotro.tsd

class ReceiptItemsRunnable(
    val activity: ReceiptItemsActivity,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                activity.showErrorState(activity.getString(R.string.err_progress))
            }
            1 -> {
                activity.refreshList()
            }
            else -> {
                ReceiptItemsDoSubmit.reportComplete(activity)
            }
        }
    }
}
