/*
 * Handles the server reply to a series lookup by changing the activity's shared receiptLines list,
 * then refreshing the list, saving the cache and syncing received quantities. The order of the
 * checks decides where the series goes. An expiration-mode line for the same nomenclature is
 * checked first. For number-required items an open pack buffer comes next, and after that the
 * number-list path or the per-series line path. A missing line is created from the matched line's
 * DTO, or from a stub DTO built from the series when no line matches. Quantity-tracked series end
 * by opening a quantity dialog preloaded with the remaining ordered amount.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.PurchaseOrderItemDto
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils
import app.scan.input.PackBufferUtils

/**
 * Callback for resolving a scanned series and adding it to the receipt.
 * Expiration lines take the series as an expiration entry; series-number lines collect it in their
 * number list (or in a matching open pack buffer); other lines get one receipt line per series.
 */
internal class ResolveAndAddSeriesCallback(
    private val activity: ReceiptItemsActivity,
    private val seriesGuid: String
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        // Loading is cleared before any branch, so it stops even when the series is rejected.
        activity.setLoading(false)
        val dto = response.body()
        // An empty seriesGuid in a successful body counts as not found, the same as an HTTP error
        // or a missing body.
        if (!response.isSuccessful || dto == null || dto.seriesGuid.isEmpty()) {
            activity.showToast(activity.getString(R.string.series_not_found))
            return
        }
        val resolvedNumber = dto.seriesNumber
        val resolvedExpiration = dto.seriesExpiration
        // Expiration-mode lines are matched by nomenclature only, case-insensitively, and the
        // characteristic is ignored.
        val line = activity.receiptLines.find {
            it.isExpirationMode && it.dto.nomenclatureGuid.equals(dto.nomenclatureGuid, ignoreCase = true)
        }
        if (line != null) {
            // The label prefers the expiration, then the number, then the raw GUID: with an empty
            // expiration and number "42" it is "42".
            val displayLabel = when {
                resolvedExpiration.isNotEmpty() -> resolvedExpiration
                resolvedNumber.isNotEmpty() -> resolvedNumber
                else -> dto.seriesGuid
            }
            activity.refreshList()
            activity.saveItemsCache()
            // Only seriesInstance == true takes the direct add with the GUID; null and false both
            // go to showExpirationQtyDialog.
            if (line.dto.seriesInstance == true) {
                activity.addExpirationWithGuid(line, displayLabel, dto.seriesGuid)
            } else {
                activity.showExpirationQtyDialog(line, displayLabel, dto.seriesGuid)
            }
            return
        }
        val matchedLine = activity.receiptLines.find { it.dto.nomenclatureGuid.equals(dto.nomenclatureGuid, ignoreCase = true) }
        // Without a matched line a stub DTO is built with seriesInstance = true, so the quantity
        // dialog at the end is skipped for it.
        val itemDto = matchedLine?.dto
            ?: PurchaseOrderItemDto(
                nomenclatureGuid = dto.nomenclatureGuid, nomenclatureName = "",
                seriesInstance = true,
                seriesGuid = dto.seriesGuid, seriesNumber = resolvedNumber, seriesExpiration = resolvedExpiration
            )
        val nomenclatureNeedsTemplate = itemDto.seriesNumberRequired
        if (nomenclatureNeedsTemplate) {
            val buffer = activity.activeAppendBuffer
            // A number-required series goes into the open pack only when the buffer matches its
            // nomenclature and characteristic; otherwise it falls through to the line paths.
            if (buffer != null && PackBufferUtils.matchesNomenclature(buffer, itemDto.nomenclatureGuid, itemDto.characteristicGuid)) {
                activity.addSeriesToPack(dto.seriesGuid, resolvedNumber, resolvedExpiration, "")
                return
            }
        }
        var created = false
        var qtyLine: ReceiptItemsActivity.ReceiptLine? = null
        if (nomenclatureNeedsTemplate) {
            // This match compares nomenclature and characteristic exactly and case-sensitively,
            // unlike the earlier lookups.
            var recipient = activity.receiptLines.find {
                it.dto.nomenclatureGuid == itemDto.nomenclatureGuid && it.dto.characteristicGuid == itemDto.characteristicGuid
            }
            if (recipient == null) {
                val barcode = matchedLine?.barcode ?: ""
                // The new recipient starts with zero received and no single series, and its
                // quantity comes from the number list below.
                recipient = ReceiptItemsActivity.ReceiptLine(itemDto, 0.0, "", "", resolvedExpiration, barcode)
                activity.receiptLines.add(recipient)
                // The bare template line is replaced by the new series line
                if (matchedLine != null && matchedLine.seriesGuid.isEmpty() && matchedLine.seriesNumber.isEmpty() &&
                    matchedLine.seriesExpiration.isEmpty()
                ) {
                    activity.receiptLines.remove(matchedLine)
                }
            }
            // Uses the GUID this callback was created with when the response GUID is empty.
            val guidToUse = dto.seriesGuid.ifEmpty { seriesGuid }
            val (index, isNew) = DialogUtils.addOrFindNumber(
                recipient.seriesNumbers, recipient.seriesQtys, recipient.seriesGuids, resolvedNumber, guidToUse
            )
            created = isNew
            // For a number already in the list, the stored GUID at that index is refreshed.
            if (!created && index >= 0 && guidToUse.isNotEmpty()) {
                recipient.setSeriesGuidIdAt(index, guidToUse)
            }
            recipient.seriesExpiration = resolvedExpiration
            // The received quantity is recomputed from the number list, not incremented.
            recipient.received = recipient.seriesReceived()
        } else {
            var recipient = activity.receiptLines.find {
                // Each series gets its own line here, so the match also needs the same series
                // GUID, compared case-insensitively.
                it.dto.nomenclatureGuid == itemDto.nomenclatureGuid && it.dto.characteristicGuid == itemDto.characteristicGuid &&
                    it.seriesGuid.equals(dto.seriesGuid, ignoreCase = true)
            }
            if (recipient == null) {
                val barcode = matchedLine?.barcode ?: ""
                recipient = ReceiptItemsActivity.ReceiptLine(itemDto, 1.0, dto.seriesGuid, resolvedNumber, resolvedExpiration, barcode)
                activity.receiptLines.add(recipient)
                // The bare template line is replaced by the new series line
                if (matchedLine != null && matchedLine.seriesGuid.isEmpty() && matchedLine.seriesNumber.isEmpty() &&
                    matchedLine.seriesExpiration.isEmpty()
                ) {
                    activity.receiptLines.remove(matchedLine)
                }
            } else {
                // Rescanning an existing series overwrites its data and resets received to 1.0
                // instead of adding to it.
                recipient.seriesGuid = dto.seriesGuid
                recipient.seriesNumber = resolvedNumber
                recipient.seriesExpiration = resolvedExpiration
                recipient.received = 1.0
            }
            // For qty series, allow multiple scans to reach line qty: load with remaining qty (like barcode scans).
            qtyLine = if (itemDto.seriesInstance != false) null else recipient
        }
        activity.refreshList()
        activity.saveItemsCache()
        activity.syncReceivedWithServer()
        // The info text uses the first line found for the item, which may not be the recipient
        // when several series lines exist.
        val currentLine = activity.receiptLines.find {
            it.dto.nomenclatureGuid == itemDto.nomenclatureGuid && it.dto.characteristicGuid == itemDto.characteristicGuid
        }
        if (currentLine != null) activity.showInfoState("${currentLine.displayName}: ${ReceiptItemsActivity.ReceiptLine.formatQty(currentLine.received)} / ${ReceiptItemsActivity.ReceiptLine.formatQty(itemDto.quantity)}")
        // A label is printed only when the number was newly added to the list.
        if (currentLine != null && nomenclatureNeedsTemplate && created) {
            activity.printSeriesLabelFields(currentLine, dto.seriesGuid, resolvedNumber, resolvedExpiration, "", null)
        }
        qtyLine?.let { seriesLine ->
            val sameLines = activity.receiptLines.filter { it !== seriesLine &&
                it.dto.nomenclatureGuid == seriesLine.dto.nomenclatureGuid && it.dto.characteristicGuid == seriesLine.dto.characteristicGuid }
            val receivedByOtherSeries = sameLines.sumOf { it.received }
            // The remaining amount is the ordered quantity minus what sibling lines received,
            // floored at zero: 10 ordered and 7 on other series gives 3.
            val remaining = (seriesLine.dto.quantity - receivedByOtherSeries).coerceAtLeast(0.0)
            // At or below 0.001, meaning fully received, the dialog defaults to 1.0 instead of
            // zero.
            val defaultQty = if (remaining > 0.001) remaining else 1.0
            activity.showQtyDialog(seriesLine, seriesLine.seriesLabel, defaultQty)
        }
    }

    /**
     * On failure, loading is cleared and the error is shown without changing any lines.
     */
    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
