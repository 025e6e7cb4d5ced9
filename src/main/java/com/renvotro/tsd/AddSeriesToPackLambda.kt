/*
 * Takes the available quantity for one series and applies it to the activity's pack buffer. A
 * series already in the buffer has its quantity replaced; otherwise PackBufferUtils.addSeries adds
 * it. A successful change is stored back, cached and shown in the counter label, and a newly added
 * series also gets a label printed. Going over the plan shows a message and resets the pack state.
 */
package com.renvotro.tsd

import app.scan.input.AddOutcome as AddSeriesResult
import app.scan.input.PackBufferUtils
import app.scan.input.ReplaceResult

internal class AddSeriesToPackLambda(
    private val activity: ReceiptItemsActivity,
    private val seriesGuid: String,
    private val number: String,
    private val expiration: String,
    private val productionDate: String
) : (Double) -> Unit {

    override fun invoke(availQty: Double) {
        // With no pack buffer there is nothing to update, so the quantity is dropped.
        val pb = activity.packBuffer ?: return
        if (PackBufferUtils.findEntry(pb, seriesGuid) != null) {
            // Серия уже в буфере — заменяем её количество, если итог не превысит план
            val key = seriesGuid.trim()
            // A blank trimmed GUID leaves index at -1, which falls to NOT_FOUND and changes
            // nothing.
            var index = -1
            if (key.isNotEmpty()) {
                index = pb.entries.indexOfFirst { it.seriesGuid.equals(key, ignoreCase = true) }
            }
            val (result, updated) = when {
                index < 0 -> ReplaceResult.NOT_FOUND to pb
                // The new total is the buffer total, minus this entry's old quantity, plus
                // availQty, with 0.001 of tolerance. For example, a total of 10 with an old
                // quantity of 3 and a new one of 5 gives 12. That passes against a plan of 12 but
                // fails against a plan of 11.
                PackBufferUtils.totalQuantity(pb) - pb.entries[index].quantity + availQty > pb.planQty + 0.001 ->
                    ReplaceResult.PLAN_EXCEEDED to pb
                else -> {
                    val list = pb.entries.toMutableList()
                    list[index] = list[index].copy(quantity = availQty)
                    ReplaceResult.REPLACED to pb.copy(entries = list)
                }
            }
            when (result) {
                ReplaceResult.REPLACED -> {
                    activity.packBuffer = updated
                    activity.savePackCache()
                    activity.updateCounterLabel()
                }
                ReplaceResult.PLAN_EXCEEDED -> {
                    activity.showToast(activity.getString(R.string.pack_plan_exceeded, PackBufferUtils.formatProgress(pb)))
                    activity.resetPackState()
                }
                ReplaceResult.NOT_FOUND -> { /* ignore */ }
            }
            return
        }
        val (result, updated) = PackBufferUtils.addSeries(pb, seriesGuid, number, expiration, availQty)
        when (result) {
            AddSeriesResult.ADDED -> {
                activity.packBuffer = updated
                activity.savePackCache()
                activity.updateCounterLabel()
                activity.printPackSeriesLabel(seriesGuid, number, expiration, productionDate)
            }
            // The duplicate message shows the series number, or the expiration date when the
            // number is empty.
            AddSeriesResult.DUPLICATE -> activity.showToast(activity.getString(R.string.pack_seria_duplicate, number.ifEmpty { expiration }))
            AddSeriesResult.PLAN_EXCEEDED -> {
                activity.showToast(activity.getString(R.string.pack_plan_exceeded, PackBufferUtils.formatProgress(pb)))
                activity.resetPackState()
            }
        }
    }
}
