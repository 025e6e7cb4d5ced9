/*
 * Applies a freshly loaded list of purchase order items to the receipt screen while keeping work
 * already entered there. On a usable reply it writes the list into a preferences cache keyed by
 * order. It then snapshots the entered lines, rebuilds the lines with buildConsolidated, and
 * copies quantities, barcodes, series and expiration data back onto the new lines. Afterwards it
 * may restore a saved pack buffer and resume a pending pack label print. A failed reply shows an
 * error only when no cached items were passed in. A transport failure shows an error state on an
 * empty list and an offline state otherwise.
 */
package com.renvotro.tsd

import com.google.gson.JsonObject
import com.renvotro.tsd.net.PurchaseOrderItemDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils
import app.scan.input.PackBufferUtils

/**
 * cached holds the items shown before this request. Only whether it is null or empty is used, to
 * decide if a failed reply replaces the screen with an error.
 */
internal class LoadItemsCallback(
    private val activity: ReceiptItemsActivity,
    private val cached: List<PurchaseOrderItemDto>?,
) : Callback<List<PurchaseOrderItemDto>> {
    override fun onResponse(
        call: Call<List<PurchaseOrderItemDto>>,
        response: Response<List<PurchaseOrderItemDto>>,
    ) {
        activity.setLoading(false)
        val result = response.body()
        if (
            response.isSuccessful &&
                result != null
        ) {
            // Store the fresh items in the per-order items cache
            var root: JsonObject? = null
            // The cache is one JSON object keyed by order GUID. If the stored text cannot be
            // parsed, root stays null and the next block starts an empty object.
            try {
                root =
                    activity.apiClient.gson.fromJson(
                        activity.prefs.prefs.getString("receipt_items_cache", "{}") ?: "",
                        JsonObject::class.java,
                    )
            } catch (exception: Exception) {
            }
            try {
                if (root == null) {
                    root = JsonObject()
                }
                // add replaces any earlier entry for this order while keys of other orders stay.
                // For order o1, {"o1":[old]} becomes {"o1":[new items]}.
                root.add(
                    activity.orderGuid,
                    activity.apiClient.gson.toJsonTree(result),
                )
                activity.prefs.prefs.edit().putString("receipt_items_cache", root.toString()).apply()
            } catch (exception: Exception) {
            }
            // Lines with entered series or expiration data are carried over to the new list
            val entered =
                activity.receiptLines.filter { rl ->
                    rl.seriesGuid.length > 0 ||
                        rl.seriesNumber.length > 0 ||
                        rl.seriesExpiration.length > 0 ||
                        !rl.seriesNumbers.isEmpty() ||
                        !rl.expirationEntries.isEmpty()
                }
            // Both snapshots are taken before receiptLines is cleared below, because the old
            // ReceiptLine objects are the only source of the entered values. CachedLine keys each
            // one by nomenclature and characteristic GUID.
            val cachedLines =
                entered.map { rl ->
                    ReceiptItemsActivity.CachedLine(
                        rl.dto.nomenclatureGuid,
                        rl.dto.characteristicGuid,
                        rl.received,
                        rl.seriesGuid,
                        rl.seriesNumber,
                        rl.seriesExpiration,
                        rl.barcode,
                        rl.seriesNumbers,
                        rl.expirationEntries,
                        rl.seriesQtys,
                        rl.seriesGuids,
                    )
                }
            // Received quantity and barcode of plain lines, keyed by nomenclature and characteristic
            val mnBarcodeBySlot =
                activity.receiptLines
                    .filter { rl ->
                        rl.seriesGuid.length == 0 &&
                            rl.seriesNumber.length == 0 &&
                            rl.seriesExpiration.length == 0 &&
                            rl.expirationEntries.isEmpty()
                    }.associate { rl ->
                        rl.dto.nomenclatureGuid + "|" + rl.dto.characteristicGuid to Pair(rl.received, rl.barcode)
                    }
            // The old lines are replaced only after both snapshots exist. buildConsolidated builds
            // the new lines from the server items alone.
            activity.receiptLines.clear()
            activity.receiptLines.addAll(
                ReceiptItemsActivity.ReceiptLine.buildConsolidated(
                    result,
                ),
            )
            for (value in activity.receiptLines) {
                // Lines that carry a series GUID, number or expiration are skipped here and
                // restored by the cached-line pass below.
                if (value.seriesGuid.length > 0 || value.seriesNumber.length > 0 || value.seriesExpiration.length > 0) {
                    continue
                }
                val aggr = mnBarcodeBySlot[value.dto.nomenclatureGuid + "|" + value.dto.characteristicGuid]
                if (aggr != null) {
                    value.received = aggr.first
                    value.barcode = aggr.second
                }
            }
            // Each saved line is placed in three steps. First, an expiration-mode line of the same
            // item is merged through mergeCachedLine. Otherwise, a line with the same non-empty
            // series GUID, number or expiration takes its values. Otherwise, a new line is built
            // from the item's series template.
            for (savedLine in cachedLines) {
                val savedLine2 =
                    activity.receiptLines.firstOrNull {
                        it.dto.nomenclatureGuid == savedLine.nomenclatureGuid &&
                            it.dto.characteristicGuid == savedLine.characteristicGuid &&
                            it.isExpirationMode
                    }
                if (savedLine2 != null) {
                    activity.mergeCachedLine(savedLine2, savedLine)
                } else {
                    val savedLine3 =
                        activity.receiptLines.firstOrNull {
                            // Empty series fields never match, so two lines with blank series
                            // numbers are not treated as the same series.
                            it.dto.nomenclatureGuid == savedLine.nomenclatureGuid &&
                                it.dto.characteristicGuid == savedLine.characteristicGuid &&
                                (
                                    (it.seriesGuid == savedLine.seriesGuid && it.seriesGuid.length > 0) ||
                                        (it.seriesNumber == savedLine.seriesNumber && it.seriesNumber.length > 0) ||
                                        (it.seriesExpiration == savedLine.seriesExpiration && it.seriesExpiration.length > 0)
                                )
                        }
                    if (savedLine3 != null) {
                        savedLine3.received = savedLine.received
                        savedLine3.barcode = savedLine.barcode
                        // Series slots are copied only when the fresh item data still requires
                        // series numbers.
                        if (!savedLine.seriesNumbers.isEmpty() && savedLine3.dto.seriesNumberRequired) {
                            savedLine3.replaceSeriesSlots(savedLine.seriesNumbers, savedLine.seriesQtys, savedLine.seriesGuids)
                        }
                        if (!savedLine.expirationEntries.isEmpty()) {
                            savedLine3.expirationEntries.clear()
                            savedLine3.expirationEntries.addAll(savedLine.expirationEntries)
                            // Received is recomputed from the expiration entries and replaces the
                            // value copied just above. For example, entries of 2.0 and 3.5 give
                            // 5.5.
                            var t18Dbl = 0.0
                            for (entry in savedLine.expirationEntries) {
                                t18Dbl += entry.quantity
                            }
                            savedLine3.received = t18Dbl
                        }
                    } else {
                        // No matching series line: create one from a series template line
                        val template =
                            activity.receiptLines.firstOrNull {
                                // The template is the first line of the same item whose item data
                                // has series enabled. Without such a line, the saved line is not
                                // restored.
                                it.dto.nomenclatureGuid == savedLine.nomenclatureGuid &&
                                    it.dto.characteristicGuid == savedLine.characteristicGuid &&
                                    it.dto.series
                            }
                        if (template != null) {
                            val newLine =
                                ReceiptItemsActivity.ReceiptLine(
                                    template.dto,
                                    savedLine.received,
                                    savedLine.seriesGuid,
                                    savedLine.seriesNumber,
                                    savedLine.seriesExpiration,
                                    savedLine.barcode,
                                )
                            if (!savedLine.seriesNumbers.isEmpty() && newLine.dto.seriesNumberRequired) {
                                newLine.replaceSeriesSlots(savedLine.seriesNumbers, savedLine.seriesQtys, savedLine.seriesGuids)
                            }
                            if (!savedLine.expirationEntries.isEmpty()) {
                                newLine.expirationEntries.clear()
                                newLine.expirationEntries.addAll(savedLine.expirationEntries)
                                var t12Dbl = 0.0
                                for (elem13 in savedLine.expirationEntries) {
                                    t12Dbl += elem13.quantity
                                }
                                newLine.received = t12Dbl
                            }
                            activity.receiptLines.add(newLine)
                            val templateEntity = newLine !== template
                            // The template is removed only when it holds no series, expiration or
                            // planned expiration data of its own, so a line with real data stays
                            // beside the new one.
                            if (templateEntity &&
                                template.seriesGuid.length == 0 &&
                                template.seriesNumber.length == 0 &&
                                template.seriesExpiration.length == 0 &&
                                template.seriesNumbers.isEmpty() &&
                                template.expirationEntries.isEmpty() &&
                                template.plannedExpirations.isEmpty()
                            ) {
                                activity.receiptLines.remove(template)
                            }
                        }
                    }
                }
            }
            // Cleanup and the redraw run once, after every saved line has been placed.
            activity.removeRedundantTemplates()
            activity.refreshList()
            // An empty list after the merge shows an informational state, not an error.
            if (activity.receiptLines.isEmpty()) {
                activity.showInfoState(activity.getString(2131689958))
            }
            // Restore an unfinished pack buffer for this order
            if (activity.packBuffer == null) {
                // A buffer already in memory is never replaced. A saved buffer is accepted only if
                // its own orderGuid matches this order and it has at least one entry; the message
                // then reports the entry count.
                try {
                    val packRoot: JsonObject? =
                        activity.apiClient.gson.fromJson(
                            activity.prefs.prefs.getString("receipt_pack_cache", "{}") ?: "",
                            JsonObject::class.java,
                        )
                    if (packRoot != null) {
                        val orderNode = packRoot.get(activity.orderGuid)
                        if (orderNode != null) {
                            val savedBuffer = PackBufferUtils.parseBuffer(orderNode.toString())
                            if (savedBuffer != null &&
                                savedBuffer.orderGuid == activity.orderGuid &&
                                savedBuffer.entries.isNotEmpty()
                            ) {
                                activity.packBuffer = savedBuffer
                                activity.showInfoState(
                                    activity.getString(
                                        2131690119,
                                        savedBuffer.entries.size,
                                    ),
                                )
                            }
                        }
                    }
                } catch (exception: Exception) {
                }
            }
            // Resuming a saved label print is skipped while a pack request or label print is in
            // flight, so it does not start alongside them.
            if (!activity.packRequestPending && !activity.labelPrintPending) {
                var t14: ReceiptItemsActivity.PendingPackPrint? = null
                try {
                    val raw = activity.prefs.prefs.getString("pending_pack_print", "") ?: ""
                    if (!raw.isBlank()) {
                        t14 =
                            activity.apiClient.gson
                                .fromJson(
                                    raw,
                                    ReceiptItemsActivity.PendingPackPrint::class.java,
                                )
                        // A stored print without a box GUID, or text that fails to parse, counts
                        // as nothing pending.
                        if (t14 == null || t14.boxGuid.length <= 0) {
                            t14 = null
                        }
                    }
                } catch (exception: Exception) {
                    t14 = null
                }
                if (t14 != null) {
                    activity.showInfoState(activity.getString(2131690112))
                    activity.printPackLabel(t14)
                }
            }
        } else if (cached == null || cached.isEmpty()) {
            // Reached only when the reply failed and no cached items were given. With cached
            // items, the list already shown is left as it is.
            activity.showErrorState(
                DialogUtils.serverErrorMessage(activity, response.errorBody()?.string()),
            )
        }
    }

    override fun onFailure(
        call: Call<List<PurchaseOrderItemDto>>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        // With lines already on screen, for example from the cache, a transport failure keeps them
        // and switches to the offline state.
        if (activity.receiptLines.isEmpty()) {
            activity.showErrorState(DialogUtils.errorMessage(activity, t))
        } else {
            activity.showOfflineState()
        }
    }
}
