/*
 * Lets Java callers set an ImageView's tint list through ImageViewCompat with one static call.
 */
package app.compat

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat

object ViewCompatUtils {
    @JvmStatic
    fun setImageTint(view: ImageView, tint: ColorStateList) = ImageViewCompat.setImageTintList(view, tint)
}
