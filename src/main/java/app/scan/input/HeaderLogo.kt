/*
 * Keeps every registered header logo in step with the pending-reply flag. While a reply is pending
 * it shows an animated GIF from the assets, and otherwise it shows the static icon. Views are held
 * weakly, so closed screens can still be collected. The running GIF is stored in the view's tag so
 * it can be stopped and recycled before it is replaced. refreshLogos can be called from any
 * thread.
 */
package app.scan.input

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.renvotro.tsd.R
import com.renvotro.tsd.net.FeedbackState
import pl.droidsonroids.gif.GifDrawable
import java.lang.ref.WeakReference

/** Header logo; animated GIF only while [FeedbackState.pendingReply] is set. */
object HeaderLogo {
    /**
     * Dead references are pruned in refreshLogos.
     */
    private val logoViews = ArrayList<WeakReference<ImageView>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Registers the header logo found in [view] and updates it. */
    fun attachLogo(view: View?) {
        val img = view?.findViewById<ImageView>(R.id.btnFeedback) ?: return
        // The identity check keeps repeated attach calls from registering the same view twice.
        if (logoViews.none { it.get() === img }) {
            logoViews.add(WeakReference(img))
        }
        updateLogo(img)
    }

    @JvmStatic
    fun refreshLogos() {
        // Views must be touched on the main thread, so a call from another thread re-posts itself
        // there and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(Runnable { refreshLogos() })
            return
        }
        logoViews.removeAll { it.get() == null }
        for (ref in logoViews) {
            ref.get()?.let { updateLogo(it) }
        }
    }

    private fun updateLogo(img: ImageView) {
        val pending = FeedbackState.pendingReply
        if (pending) {
            // The inner catch covers a failed decode and the outer catch a failed asset open;
            // either way the result is null and the static icon is used.
            val d = try {
                val assetManager = img.context.assets
                val stream = assetManager.open("feedback_logo.gif")
                try {
                    GifDrawable(stream)
                } catch (e: Throwable) {
                    null
                }
            } catch (e: Exception) {
                Log.w("HeaderLogoAnim", "gif load: ${e.message}")
                null
            }
            val anim: GifDrawable? = d
            // Every pending update loads a fresh GIF, so the previous one is stopped and recycled
            // first to avoid leaving it running.
            val prev = img.tag
            if (prev != null) {
                img.tag = null
                (prev as? GifDrawable)?.let {
                    it.stop()
                    it.recycle()
                }
            }
            if (anim != null) {
                img.tag = anim
                img.setImageDrawable(anim)
                anim.start()
            } else {
                img.setImageResource(R.drawable.ic_action_name)
            }
        } else {
            // stop the gif animation if it was running
            if (img.drawable is GifDrawable) {
                // Only a view that currently shows a GIF is reset; otherwise a non-pending refresh
                // leaves the view as it is.
                val prev = img.tag
                if (prev != null) {
                    img.tag = null
                    (prev as? GifDrawable)?.let {
                        it.stop()
                        it.recycle()
                    }
                }
                img.setImageResource(R.drawable.ic_action_name)
            }
        }
    }
}
