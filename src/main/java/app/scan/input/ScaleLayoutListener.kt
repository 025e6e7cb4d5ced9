/*
 * Runs after every layout change, so the pivot follows the view's new size. The work is done by
 * AlignPair.alignScaled.
 */
package app.scan.input

import android.view.View
import app.ui.layout.AlignPair

/** Keeps a scaled tab root anchored at its bottom centre after each layout pass. */
class ScaleLayoutListener : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        AlignPair.alignScaled(v)
    }
}
