/*
 * Decides what a tap on a receipt line's quantity opens. Expiration-mode lines are handled first:
 * with nothing received yet they go to series input. Otherwise the known series decide between
 * plain quantity entry, a picker dialog or the quantity dialog for the single series. Lines that
 * require a series number, or are series instances, prompt for another series only while quantity
 * remains, and every other line gets the plain quantity dialog.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ReceiptItemsActivity.ReceiptLine
import app.scan.input.DialogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class ReceiptLineQtyClick(
    private val activity: ReceiptItemsActivity
) : (ReceiptLine) -> Unit {
    override fun invoke(line: ReceiptLine) {
        when {
            // The 0.001 tolerance treats float residue as nothing received.
            line.isExpirationMode && line.received <= 0.001 -> {
                // Ничего ещё не принято — сначала ввод серии
                activity.promptSeriesInput(line)
            }
            line.isExpirationMode -> {
                // Distinct series keys in first-seen order, planned first, then scanned; a planned
                // entry without expiration falls back to its series number.
                val series = ArrayList<String>()
                line.plannedExpirations.forEach { pe ->
                    val car = pe.seriesExpiration.ifEmpty { pe.seriesNumber }
                    if (car.isNotEmpty() && car !in series) series.add(car)
                }
                line.expirationEntries.forEach { e ->
                    if (e.seriesExpiration.isNotEmpty() && e.seriesExpiration !in series)
                        series.add(e.seriesExpiration)
                }
                when {
                    // No known series: fall back to plain quantity entry.
                    series.isEmpty() -> activity.showLineQtyDialog(line)
                    // Several series: the user picks one; each option shows received against
                    // planned, e.g. "X (принято 3 из 5)", or received alone when there is no plan.
                    series.size > 1 -> {
                        // opts follows series element for element, so a position in the picker
                        // matches the same index in the series list the listener also receives.
                        val opts = series.map { exp ->
                            val entry = line.entryFor(exp)
                            // A series with no scanned entry shows zero received.
                            val scannedQty = entry?.quantity ?: 0.0
                            val planQty = line.planQtyFor(exp)
                            // A planned quantity at or below 0.001 counts as no plan and drops the
                            // "из" part.
                            val label = if (planQty > 0.001)
                                "$exp (принято ${ReceiptLine.formatQty(scannedQty)} из ${ReceiptLine.formatQty(planQty)})"
                            else
                                "$exp (принято ${ReceiptLine.formatQty(scannedQty)})"
                            label
                        }
                        val builder = MaterialAlertDialogBuilder(activity)
                        val titleView = activity.createTitleView(line.displayName)
                        builder.setCustomTitle(titleView)
                        builder.setItems(opts.toTypedArray<CharSequence>(), DialogActionListener(activity, line, series, 9))
                        val dialog = builder.create()
                        dialog.show()
                        DialogUtils.fitDialogWidth(dialog)
                    }
                    else -> activity.showExpirationQtyDialog(line, series[0], "")
                }
            }
            line.dto.seriesNumberRequired -> {
                // Rounding up means a remainder like 0.4 still asks for one more series.
                val remaining = line.dto.quantity - line.seriesReceived()
                // Over-receipt gives zero, not a negative count: quantity 5 with 5.5 series
                // received leaves -0.5, ceil and toInt give 0, and the toast is shown.
                val remainingInt = Math.ceil(remaining).toInt()
                if (remainingInt > 0) activity.promptSeriesInput(line)
                else activity.showToast("Количество равно числу введённых серий: " + ReceiptLine.formatQty(line.received))
            }
            // Unlike the branch above, this compares against the total received, not the series
            // received.
            line.dto.series && line.dto.seriesInstance == true -> {
                val remaining = line.dto.quantity - line.received
                val remainingInt = Math.ceil(remaining).toInt()
                if (remainingInt > 0) activity.promptSeriesInput(line)
                else activity.showToast("Количество равно числу введённых серий: " + ReceiptLine.formatQty(line.received))
            }
            else -> activity.showLineQtyDialog(line)
        }
    }
}
