/*
 * Handles the pack aggregation buttons by reading and changing state held on the activity: the
 * buffer of pack entries and the resolving and aggregating flags. Both buffer-changing actions
 * save first and then redraw. Submission is refused while either flag is set, and it sends one
 * item per entry, handing the buffer captured at that moment to FinishAggregationCallback.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import app.scan.input.StandalonePacks
import com.renvotro.tsd.net.PackAggregateItem
import com.renvotro.tsd.net.PackAggregateRequest
import com.renvotro.tsd.ui.StandalonePackEntry

/**
 * Click handler shared by the pack aggregation buttons. [action] selects the button:
 * 0 searches a series, 1 rebuilds the buffer entries, 2 submits the aggregation,
 * any other value clears the buffer.
 */
class PackAggregationClickListener(
    private val activity: PackAggregationActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                // Null text counts as empty and is trimmed, so a blank field shows the
                // empty-search message instead of searching.
                val query = activity.b.searchInput.text?.toString().orEmpty().trim()
                if (query.isEmpty()) {
                    activity.showMessage(activity.getString(R.string.series_search_input_empty))
                } else {
                    activity.searchSeries(query)
                }
            }

            1 -> {
                val buffer = activity.buffer ?: return
                // This is skipped silently while a resolve or submit runs, so the buffer is not
                // rewritten underneath them.
                if (activity.resolving || activity.aggregating) return

                if (!StandalonePacks.isSameWarehouse(buffer, activity.p.warehouseGuid)) {
                    activity.showMessage(activity.getString(R.string.pack_agg_other_warehouse))
                    return
                }

                if (buffer.entries.isEmpty()) return
                // distinct keeps the first of each set of equal entries in their original order,
                // so [A, B, A] becomes [A, B].
                var sorted = buffer.copy(
                    entries = buffer.entries.distinct().toList()
                )
                val entry = sorted.entries.firstOrNull()
                // Without entries the nomenclature fields are cleared, otherwise taken from the entry
                sorted = if (entry == null) {
                    sorted.copy(nomenclatureGuid = "", nomenclatureName = "", nomenclatureFullName = "")
                } else {
                    // Only the GUID comes from the first entry; the name fields keep their current
                    // values.
                    sorted.copy(nomenclatureGuid = entry.nomenclatureGuid)
                }
                activity.buffer = sorted
                activity.saveBuffer()
                activity.refreshUi()
            }

            2 -> {
                if (activity.aggregating || activity.resolving) {
                    activity.showStatus(activity.getString(R.string.receipt_pack_wait_resolve))
                    return
                }

                val buffer = activity.buffer ?: return
                // Ready needs at least one entry, a non-blank nomenclature GUID and a series GUID
                // on every entry; otherwise only the UI is redrawn.
                val ready = buffer.entries.isNotEmpty() &&
                    !buffer.nomenclatureGuid.isBlank() &&
                    buffer.entries.all { entry: StandalonePackEntry ->
                        entry.seriesGuid.isNotBlank()
                    }

                if (!ready || !StandalonePacks.isSameWarehouse(buffer, activity.p.warehouseGuid)) {
                    activity.refreshUi()
                    return
                }

                val api = try {
                    activity.api.createService()
                } catch (e: Throwable) {
                    Toast.makeText(activity, activity.getString(R.string.err_network), Toast.LENGTH_LONG).show()
                    return
                }

                // The flag is set before the request is queued, so a second tap or action 1 is
                // refused until it is cleared.
                activity.aggregating = true
                activity.showStatus(activity.getString(R.string.pack_agg_submitting))

                val request = PackAggregateRequest(
                    activity.p.warehouseGuid,
                    buffer.entries.map { entry ->
                        PackAggregateItem(entry.seriesGuid, entry.quantity)
                    }
                )

                api.postPackAggregate(activity.p.getDecryptedPref("user_token"), request)
                    .enqueue(FinishAggregationCallback(activity, buffer))
            }

            else -> {
                activity.buffer = null
                activity.saveBuffer()
                activity.refreshUi()
            }
        }
    }
}
