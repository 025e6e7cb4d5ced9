/*
 * Takes download progress as received and total counts, turns them into a whole percent, and posts
 * the progress bar and label update to the UI thread.
 */
package com.renvotro.tsd

import android.widget.ProgressBar
import android.widget.TextView

class MenuUpdateDownloadProgress(
    private val menuActivity: MenuActivity,
    private val bar: ProgressBar,
    private val statusText: TextView
) : (Long, Long) -> Unit {
    override fun invoke(received: Long, total: Long) {
        // A zero or negative total would break the division, so such reports are dropped.
        if (total <= 0L) return
        // Integer division truncates, so 512 of 2048 gives 25.
        val percent = ((received * 100L) / total).toInt()
        menuActivity.runOnUiThread {
            if (menuActivity.isFinishing || menuActivity.isDestroyed) return@runOnUiThread
            bar.progress = percent
            statusText.text = menuActivity.getString(R.string.menu_update_button) + " " + percent + "%"
        }
    }
}
