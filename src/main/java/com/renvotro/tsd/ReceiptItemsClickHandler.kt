/*
 * Routes clicks from the receipt items screen's buttons by `kind`. Kind 0 submits received lines
 * and first resolves series without GUIDs on a background thread. Kind 1 reloads the list. Kinds 2
 * and 3 work on `packBuffer`: 2 sends it as a pack request and 3 drops its last entry. Any other
 * kind goes to ReceiptItemsDoSubmit.closeOnClick.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.view.View
import com.renvotro.tsd.ReceiptItemsActivity.SeriesTarget
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.ReceiptPackRequest

class ReceiptItemsClickHandler(
    val activity: ReceiptItemsActivity,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // Prevents a second submit while data is loading or a submit is already running.
                if (activity.isLoading || activity.submitting) return
                // Only lines with a positive received quantity are sent. Lines at zero or below
                // are ignored for both the item list and the series checks.
                val nonEmpty = activity.receiptLines.filter { it.received > 0.0 }
                val items = nonEmpty.flatMap { it.toOperationItems() }
                if (items.isEmpty()) {
                    activity.showToast(activity.getString(R.string.scan_empty))
                    return
                }
                // Block submit if any series-tracked line lacks series data
                for (l in nonEmpty.filter { it.dto.series }) {
                    // A line counts as having a series if any one of these five fields holds data.
                    val has = l.seriesGuid.isNotEmpty() || l.seriesNumber.isNotEmpty() || l.seriesExpiration.isNotEmpty() ||
                        l.seriesNumbers.isNotEmpty() || l.expirationEntries.isNotEmpty()
                    if (!has) {
                        activity.showToast("Заполните серию для ${l.dto.nomenclatureName}")
                        return
                    }
                }
                // The flag and the disabled button are set before the lookup starts, so repeated
                // taps cannot start a second run.
                activity.submitting = true
                activity.binding.submitButton.isEnabled = false
                // Series without a GUID have to be looked up before the items are sent
                val targets = mutableListOf<SeriesTarget>()
                for (line in nonEmpty.filter { it.dto.series }) {
                    // The second SeriesTarget argument records the source. 0 means one target for
                    // each series number missing a GUID, at that number's index. 1 means one
                    // target for each expiration entry. 2 means the line's single series, with
                    // index -1.
                    if (line.dto.seriesNumberRequired && line.seriesNumbers.isNotEmpty()) {
                        for (i in line.seriesNumbers.indices)
                            if (line.seriesGuidIdAt(i).trim().isEmpty())
                                targets.add(SeriesTarget(line, 0, i, line.dto.nomenclatureGuid, line.seriesNumbers[i], line.seriesExpiration))
                    } else if (!line.dto.seriesNumberRequired && line.expirationEntries.isNotEmpty()) {
                        for (i in line.expirationEntries.indices) {
                            val ent = line.expirationEntries[i]
                            var g = ent.seriesGuid
                            // An entry without its own GUID falls back to the planned series for
                            // the same expiration. It becomes a lookup target only if that is
                            // blank too.
                            if (g.isEmpty()) g = line.plannedFor(ent.seriesExpiration)?.seriesGuid.orEmpty()
                            if (g.trim().isEmpty()) targets.add(SeriesTarget(line, 1, i, line.dto.nomenclatureGuid, "", ent.seriesExpiration))
                        }
                    } else {
                        val nm = line.seriesNumber
                        val ex = line.seriesExpiration
                        // A single-series line with neither a number nor an expiration has nothing
                        // to look up, so it is skipped even without a GUID.
                        if (line.seriesGuid.trim().isEmpty() && (nm.isNotEmpty() || ex.isNotEmpty()))
                            targets.add(SeriesTarget(line, 2, -1, line.dto.nomenclatureGuid, nm, ex))
                    }
                }
                // When every series already has a GUID, the submit goes ahead at once with no
                // resolved series.
                if (targets.isEmpty()) {
                    activity.submitWithSeries(emptyList())
                    return
                }
                activity.showLoading(activity.getString(R.string.loading_lookup))
                // Lookups run off the UI thread, starting at index 0 of `targets`.
                Thread(MultiTaskRunnable(targets, 0, activity)).start()
            }
            1 -> activity.refreshList()
            2 -> {
                val pb = activity.packBuffer ?: return
                // While a pack request is in flight, further taps only warn and resume scanning.
                if (activity.packRequestPending) {
                    activity.showToast(activity.getString(R.string.receipt_pack_wait_resolve))
                    activity.resumeScanning()
                    return
                }
                // The pack cannot be sent if it has no entries or if any entry lacks a series
                // GUID.
                if (pb.entries.isEmpty() || pb.entries.any { it.seriesGuid.isBlank() }) {
                    activity.showToast(activity.getString(R.string.receipt_pack_empty))
                    activity.resumeScanning()
                    return
                }
                // The pending flag and the disabled positive button block a duplicate send until
                // ReceiptPackCallback, which gets this same buffer, handles the reply.
                activity.packRequestPending = true
                activity.packBufferDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
                // Each entry becomes one item that shares the pack's nomenclature and
                // characteristic but keeps its own quantity and series.
                val items = pb.entries.map { entry ->
                    OperationItem(pb.nomenclatureGuid, pb.characteristicGuid,
                        entry.quantity, entry.seriesGuid, entry.seriesNumber, entry.seriesExpiration)
                }
                activity.apiClient.createService().postReceiptPack(
                    activity.prefs.getDecryptedPref("user_token"),
                    ReceiptPackRequest(pb.orderGuid, pb.warehouseGuid, items)
                ).enqueue(ReceiptPackCallback(activity, pb))
            }
            3 -> {
                val pb = activity.packBuffer ?: return
                if (pb.entries.isEmpty()) {
                    activity.showToast(activity.getString(R.string.receipt_pack_empty))
                    activity.resumeScanning()
                    return
                }
                val removed = pb.entries.last()
                // The buffer is replaced by a copy without its last entry, rather than edited in
                // place. The copy is then cached and the counter label refreshed.
                activity.packBuffer = pb.copy(entries = pb.entries.dropLast(1).toMutableList())
                activity.savePackCache()
                activity.updateCounterLabel()
                // The toast names the removed entry by its series number, or by its expiration
                // when the number is empty.
                activity.showToast(activity.getString(2131690118,
                    removed.seriesNumber.ifEmpty { removed.seriesExpiration }))
            }
            else -> ReceiptItemsDoSubmit.closeOnClick(activity, view)
        }
    }
}
