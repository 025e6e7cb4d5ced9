/*
 * Handles the result of a picking-order refresh and merges it into the activity's state. A
 * successful body is cached first. If its status is non-empty and not a picked status, picking is
 * finished instead of merged. Otherwise each remote item is matched to a local line, falling back
 * to the locally reassigned series, and its DTO and picked count are updated. Error codes are
 * mapped to completion or hand-over handlers.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.PickingOrderDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshProgressCallback(private val activity: PickingItemsActivity) : Callback<PickingOrderDto> {
    override fun onResponse(call: Call<PickingOrderDto>, response: Response<PickingOrderDto>) {
        val data = response.body()
        if (response.isSuccessful && data != null) {
            activity.cacheOrder(data)
            val currentOrder = activity
            val orderStatus = data.status
            if (orderStatus.isNotEmpty() && !currentOrder.isPickedStatus(orderStatus)) {
                currentOrder.finishPicking(!currentOrder.printPending)
                return
            }
            val remoteMap = currentOrder.lines.associateBy { line -> currentOrder.lineKey(line) }
            var changed = false
            // Remote items with no matching local line are skipped.
            data.items.forEach { remote ->
                val exactKey = "${remote.nomenclatureGuid}|${remote.characteristicGuid}|${remote.cellGuid}|${remote.seriesGuid}"
                val seriesReplacement = currentOrder.seriesReassign["${remote.nomenclatureGuid}|${remote.characteristicGuid}|${remote.cellGuid}|${remote.seriesGuid}"]
                // A line whose series was reassigned locally is found under the replacement series.
                val existing = remoteMap[exactKey] ?: seriesReplacement?.let { replacement ->
                    remoteMap["${remote.nomenclatureGuid}|${remote.characteristicGuid}|${remote.cellGuid}|${replacement.guid}"]
                } ?: return@forEach
                if (existing.dto.quantityPicked != remote.quantityPicked || existing.dto.quantity != remote.quantity || existing.dto.pickedBy != remote.pickedBy) {
                    existing.dto = remote
                    changed = true
                }
                // Once someone is recorded in pickedBy, only this user's quantity counts toward
                // the local picked value.
                val remotePicked = if (remote.pickedBy.isNotEmpty()) remote.quantityPickedByMe else remote.quantityPicked
                // Clean lines take the remote value. Dirty lines are only raised, so unsent local
                // picks survive: local 5 with remote 3 stays 5, while remote 7 gives 7.
                if (!existing.dirty) {
                    if (existing.picked != remotePicked) {
                        existing.picked = remotePicked
                        changed = true
                    }
                } else if (remotePicked > existing.picked) {
                    existing.picked = remotePicked
                    changed = true
                }
            }
            // Refiltering and re-caching happen only when some line changed.
            if (changed) {
                currentOrder.applyFilter()
                currentOrder.cacheLines()
            }
            return
        }
        if (!response.isSuccessful) {
            val currentOrder = activity
            // Error codes other than these two are ignored.
            when (currentOrder.extractError(response.errorBody()?.string())) {
                "picking_already_completed" -> currentOrder.finishPicking(!currentOrder.printPending)
                "task_assigned_to_other" -> currentOrder.handleTakenByOther()
            }
        }
    }

    /**
     * Transport failures leave the screen and the cache unchanged.
     */
    override fun onFailure(call: Call<PickingOrderDto>, throwable: Throwable) {
    }
}
