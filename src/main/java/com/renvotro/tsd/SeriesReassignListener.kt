/*
 * Handles a tap in the series-choice dialog for picking lines. It first decides which candidate
 * line and which series entry apply. If neither line has picked quantity, it swaps series with
 * another line that already holds the entry. If a swap is blocked, it sends the user to that other
 * line. Otherwise it rewrites the line's series and keeps the earlier progress under the old
 * series. Each path that changes a line runs reassignSeries, applyFilter and cacheLines, and every
 * applied path ends with an info message and a scroll.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import app.scan.input.LineRef
import app.scan.input.PickResult
import app.scan.input.SeriesEntry
import app.scan.input.TsdHelpers

internal class SeriesReassignListener(
    private val items: ArrayList<SeriesEntry>,
    private val dialogEntry: SeriesEntry?,
    private val candidateLines: ArrayList<LineRef>,
    private val activity: PickingItemsActivity,
    private val pickingLines: ArrayList<PickingItemsActivity.PickingLine>,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity: PickingItemsActivity = activity
        val pickingLines = pickingLines
        // which is used as a position in items, so the dialog list must follow the same order.
        val selected = items[which]

        // Выбор строки и серии для назначения
        var decision: PickResult? = null
        // With no candidates, or no incomplete one, decision stays null and the tap does nothing,
        // not even dismissing the dialog.
        if (candidateLines.isNotEmpty()) {
            val fallbackIndex = TsdHelpers.findFirstIncompleteIndex(candidateLines)
            if (fallbackIndex >= 0) {
                val current = dialogEntry
                // When the dialog has an entry with a guid, that entry is kept and the selection
                // only picks the line: with candidates A and B, first incomplete index 0 and
                // dialog entry C, a tap on B gives PickResult(1, C).
                decision = if (current != null && current.guid.isNotEmpty()) {
                    if (TsdHelpers.guidsEqual(selected.guid, current.guid)) {
                        PickResult(fallbackIndex, current)
                    } else {
                        val matched = candidateLines.indexOfFirst {
                            TsdHelpers.guidsEqual(it.seriesGuid, selected.guid)
                        }
                        PickResult(if (matched >= 0) matched else fallbackIndex, current)
                    }
                } else {
                    PickResult(fallbackIndex, selected)
                }
            }
        }

        if (decision != null) {
            // lineIndex is a position in candidateLines but is applied to pickingLines, so the two
            // lists must line up.
            val line = pickingLines[decision.lineIndex]
            activity.seriesDialog?.dismiss()
            val finalEntry = decision.entry
            val infoMessage =
                activity.getString(R.string.series_updated, TsdHelpers.formatEntryLabel(finalEntry))

            val needSwap = !activity.matchesCode(line.seriesGuid, finalEntry.guid)
            if (needSwap) {
                val sourceLine =
                    activity.lines.firstOrNull {
                        it !== line && activity.matchesCode(it.seriesGuid, finalEntry.guid)
                    }
                val newExpiration = finalEntry.expiration
                val newNumber = finalEntry.number

                if (sourceLine != null) {
                    val aPick = line.picked
                    val bPick = sourceLine.picked
                    // Picked values up to 0.001 count as zero: 0.0005 on both lines allows the
                    // swap, while 0.002 on either line blocks it.
                    val canSwapZeros = aPick <= 0.001 && bPick <= 0.001
                    if (canSwapZeros) {
                        // The old values are saved first because line is overwritten before
                        // sourceLine receives them.
                        val aGuid = line.seriesGuid
                        val aNumber = line.seriesNumber
                        val aExp = line.seriesExpiration
                        line.seriesGuid = finalEntry.guid
                        line.seriesNumber = newNumber
                        line.seriesExpiration = newExpiration
                        sourceLine.seriesGuid = aGuid
                        sourceLine.seriesNumber = aNumber
                        sourceLine.seriesExpiration = aExp
                        activity.run {
                            reassignSeries(line); reassignSeries(sourceLine)
                        }
                        activity.run { applyFilter(); cacheLines() }
                        activity.showInfoState(infoMessage)
                        activity.scrollToLine(line)
                        return
                    }
                }

                // Another line holds the series but has picked quantity, so nothing changes and
                // the user is taken to that line.
                if (sourceLine != null) {
                    activity.showInfoState(infoMessage)
                    activity.scrollToLine(sourceLine)
                    return
                }

                // The old guid and picked amount are read before the overwrite, because the
                // progress save below needs them.
                val oldGuid = line.seriesGuid
                val oldPicked = line.picked
                line.seriesGuid = finalEntry.guid
                line.seriesNumber = newNumber
                line.seriesExpiration = newExpiration
                activity.reassignSeries(line)
                activity.applyFilter()
                activity.cacheLines()
                activity.showInfoState(infoMessage)
                // Progress is saved under the old series only when there was one, something was
                // picked and the series actually changed.
                if (oldGuid.isNotEmpty() && oldPicked > 0.001 && !TsdHelpers.guidsEqual(oldGuid, finalEntry.guid)) {
                    activity.saveLineProgress(line, forceSeriesGuid = oldGuid)
                }
                activity.scrollToLine(line)
                return
            }

            // Уже наша серия
            activity.showInfoState(infoMessage)
            activity.scrollToLine(line)
        }
    }
}
