/*
 * Image button that is measured square from its width and sets equal padding on all sides, so the
 * icon fills ratio of the width left after the shared iconPaddingPx margin.
 */
package com.renvotro.tsd

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import kotlin.math.roundToInt

class SquareImageButton(context: Context, attrs: AttributeSet) : ImageButton(context, attrs) {

    var ratio: Float = 1f


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height spec makes the measured height follow the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)

        val w = measuredWidth
        val padding = iconPaddingPx

        // Example with padding 18 and width 100: free is 64. ratio 1 gives icon 64 and padding 18,
        // and ratio 0.5 gives icon 32 and padding 34.
        val desired = if (w <= 0) padding else {
            val free = (w - 2 * padding).coerceAtLeast(1)
            val iconSize = (ratio * free).roundToInt()
                .coerceIn(1, (w - 2).coerceAtLeast(1))
            ((w - iconSize) / 2).coerceAtLeast(0)
        }
        // setPadding is called only when the padding changes, so repeated measures do not keep
        // requesting layout.
        if (paddingLeft != desired) {
            setPadding(desired, desired, desired, desired)
        }
    }

    companion object {
        @JvmStatic
        var iconPaddingPx: Int = 18
    }
}
