/*
 * Processes the server's description of a scanned packing box for a placement task. Each box item
 * is matched to an activity line by series guid, and unmatched items are collected as readable
 * labels. Matched pairs replace packItems and raise each line's placed count, then the lines are
 * redrawn, totalled and saved. If a cell is already chosen, the pack placement is submitted at
 * once; otherwise the user is told to wait for a cell. Every early exit and every failure calls
 * resumeScanning so scanning can continue.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.PackingBoxDto
import app.scan.input.DialogUtils
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HandlePackScanCallback(private val activity: PlacementItemsActivity) :
    Callback<PackingBoxDto> {
    override fun onResponse(
        call: Call<PackingBoxDto>,
        response: Response<PackingBoxDto>,
    ) {
        activity.loading = false
        activity.binding.stateView.hide()
        val body = response.body()
        // A successful status with a null body is handled like an HTTP error.
        if (!response.isSuccessful || null == body) {
            activity.showErrorState(
                DialogUtils.serverErrorMessage(
                    activity,
                    response.errorBody()?.string(),
                ),
            )
            activity.resumeScanning()
            return
        }
        // A box already marked placed is rejected before any line is touched.
        if (body.placed) {
            activity.showToast(activity.getString(R.string.err_pack_already_placed))
            activity.resumeScanning()
            return
        }
        val matched = ArrayList<Pair<PlacementItemsActivity.PlacementLine, Double>>()
        val missing = ArrayList<String>()
        body.items.forEach {
            // Lines with an empty seriesGuid are skipped, so an item with an empty guid never
            // matches them; the comparison ignores case.
            val line1 = activity.lines.firstOrNull { line -> line.seriesGuid.isNotEmpty() && line.seriesGuid.equals(it.seriesGuid, ignoreCase = true) }
            line1?.let { nonNullLine ->
                matched.add(Pair(nonNullLine, it.quantity))
            } ?: run {
                // Label fallback: series number, else expiration, else the first 8 characters of
                // the guid, so empty number and expiration with guid "ab12cd34ef" gives
                // "ab12cd34".
                missing.add(
                    it.seriesNumber
                        .ifEmpty { it.seriesExpiration }
                        .ifEmpty { it.seriesGuid.take(8) }
                    )
            }
        }
        if (matched.isEmpty()) {
            activity.showToast(activity.getString(R.string.pack_no_lines_in_task))
            activity.resumeScanning()
            return
        }
        activity.pendingPackBox = body.boxGuid
        activity.packItems.clear()
        activity.packItems.addAll(matched)
        // max never lowers a count: a line at 5 stays 5 for a box quantity of 3, while a line at 2
        // becomes 4 for a box quantity of 4.
        matched.forEach { pair ->
            pair.first.placed = max(
                pair.first.placed,
                pair.second,
            )
        }
        activity.refreshFilteredList()
        activity.updateTotals()
        activity.saveLines()
        if (missing.isNotEmpty()) {
            activity.showInfoState(
                activity.getString(
                    R.string.pack_box_lines_missing,
                    missing.joinToString(", "),
                ),
            )
        }
        if (activity.cellGuid.isNotEmpty()) {
            activity.submitPackPlacement()
            return
        }
        activity.showInfoState(activity.getString(R.string.pack_wait_cell, matched.size))
    }

    override fun onFailure(
        call: Call<PackingBoxDto>,
        t: Throwable,
    ) {
        activity.loading = false
        activity.binding.stateView.hide()
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
        activity.resumeScanning()
    }
}
