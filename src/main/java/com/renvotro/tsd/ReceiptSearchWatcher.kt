/*
 * Text watcher for the receipt search field that schedules a delayed list refresh through the
 * activity's handler.
 */
package com.renvotro.tsd

import android.text.Editable
import android.text.TextWatcher

class ReceiptSearchWatcher(
    private val activity: ReceiptItemsActivity
) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        // The query is read from the search field itself and compared with activity.searchQuery,
        // which this watcher never writes.
        val query = activity.binding.searchInput.text?.toString()?.trim().orEmpty()
        // Debounce: only a changed trimmed query restarts the 250 ms refresh, so whitespace-only
        // edits do nothing.
        if (query != activity.searchQuery) {
            activity.uiHandler.removeCallbacks(activity.refreshRunnable)
            activity.uiHandler.postDelayed(activity.refreshRunnable, 250)
        }
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
