/*
 * target is cast by kind: kind 8 needs a Ref.IntRef, and any other kind a View.
 */
package app.ui.layout

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Header tasks of the scan screens: kind 8 resets the tap counter of the connection status,
 * kind 9 keeps a scaled tab root anchored at its bottom centre.
 */
class AlignPair(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            8 -> (target as Ref.IntRef).element = 0
            else -> alignScaled(target as View)
        }
    }

    companion object {
        fun alignScaled(v: View) {
            // Puts the pivot at the horizontal centre and bottom edge. A 200×80 view gets (100,
            // 80), so scaling grows upward from the bottom centre.
            v.pivotX = v.width / 2f
            v.pivotY = v.height.toFloat()
        }
    }
}
