package app.tasks

import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.google.android.material.sidesheet.SideSheetBehavior
import com.renvotro.tsd.scan.BaseScanActivity

// Runs one of several small deferred actions taking an int value, chosen by kind.
class ActionRunnable(
    val value: Int,
    val target: Any,
    val kind: Int
) : Runnable {

    /**
     * Casts target according to kind, so a target of the wrong type for its kind throws
     * ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> (target as Host).applyOffset(value)
            1 -> {
                val behavior = target as SideSheetBehavior<View>
                behavior.state = value
            }
            2 -> {
                val window = target as Window
                // Only narrows the window: with a decor width of 1080 and a value of 800 the width
                // becomes 800 and the height wraps content, while a value of 1200 leaves the
                // layout alone.
                if (window.decorView.width > value) {
                    window.setLayout(value, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            else -> (target as BaseScanActivity).showQuantityDialog(value)
        }
    }
}
