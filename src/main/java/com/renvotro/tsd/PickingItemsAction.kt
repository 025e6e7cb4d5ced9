/*
 * Runnable that runs one picking-screen action chosen by kind: 0 finishes picking, 1 refreshes the
 * confirm button, 2 loads the order, and any other value pauses the screen.
 */
package com.renvotro.tsd

import android.util.TypedValue
import android.widget.TextView

internal class PickingItemsAction(
    private val activity: PickingItemsActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // finishPicking receives the negation of printPending.
            0 -> activity.finishPicking(!activity.printPending)
            1 -> activity.updateConfirmButton()
            2 -> activity.loadOrder()
            else -> {
                // The flag makes the label enlargement happen only once, because paused is never
                // reset here.
                if (!activity.paused) {
                    activity.paused = true
                    with(activity.binding.orderLabel as TextView) { setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.5f) }
                }
            }
        }
    }
}
