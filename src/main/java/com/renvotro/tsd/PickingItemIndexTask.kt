/*
 * Runnable that opens quantity editing for the picking line at the stored index; every kind value
 * leads to the same call.
 */
package com.renvotro.tsd

internal class PickingItemIndexTask(
    private val activity: PickingItemsActivity,
    private val index: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.editLineQuantity(index)
            else -> activity.editLineQuantity(index)
        }
    }
}
