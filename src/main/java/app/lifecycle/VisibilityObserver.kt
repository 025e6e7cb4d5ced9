/*
 * Feeds a VisibilityTracker's visible flag from lifecycle events: ON_START sets it true, ON_STOP
 * sets it false, and every other event leaves it unchanged.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VisibilityObserver(
    private val owner: VisibilityTracker
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            owner.visible = true
        } else if (event == Lifecycle.Event.ON_STOP) {
            owner.visible = false
        }
    }
}
