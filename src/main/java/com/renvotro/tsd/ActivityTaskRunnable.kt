/*
 * Applies the results of earlier work to an activity's screen, choosing the action by taskType: 0
 * handles the orders list, 1 the feedback list, 2 receipt series GUIDs, 3 a menu sync result, 4
 * the nomenclature reference, and any other value saves picking line progress. What the three
 * fields hold depends on the task; for tasks 3 and 4, payload holds the activity. Callers must
 * therefore fill them in the order the matching branch casts them, or run throws
 * ClassCastException.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.google.gson.JsonObject
import com.renvotro.tsd.net.AssemblyOrderDto
import com.renvotro.tsd.net.FeedbackItemDto
import com.renvotro.tsd.net.FeedbackState
import com.renvotro.tsd.net.NomenclatureRefDto
import sync.SyncPayload
import sync.SyncResult
import app.scan.input.DialogUtils
import java.io.File

class ActivityTaskRunnable(
    private var payload: Any?,
    private var target: Any?,
    private var data: Any?,
    private var taskType: Int,
) : Runnable {
    /**
     * Builds a picking task with type 5, which has no branch of its own, so run reaches the else
     * branch and saves the line's progress with payload as the string argument.
     */
    constructor(target: PickingItemsActivity, data: PickingItemsActivity.PickingLine, payload: String) : this(
        payload,
        target,
        data,
        5
    )

    /**
     * Builds the feedback task (type 1): payload is the error message, empty on success, and data
     * holds the loaded items.
     */
    constructor(target: FeedbackActivity, payload: String, data: List<FeedbackItemDto>) : this(
        payload,
        target,
        data,
        1
    )

    override fun run() {
        when (taskType) {
            0 -> {
                val activity = target as AssemblyOrdersActivity
                val listLoadedMarker = payload as String
                // The marker means the list is still loading, and progress is shown only while no
                // orders are displayed; orders are not cleared here, so a reload keeps the earlier
                // list on screen.
                if (listLoadedMarker == "orders_pending") {
                    if (activity.orders.isEmpty()) {
                        activity.setLoading(false)
                        activity.binding.monthPicker.showProgress(activity.getString(R.string.loading_orders))
                    }
                } else {
                    val response = data as JsonObject
                    // A missing key gives a null element, which Gson turns into null, so that
                    // group becomes an empty list.
                    val addressed =
                        activity.apiClient.gson.fromJson(
                            response.get("addressed_warehouses"),
                            Array<AssemblyOrderDto>::class.java
                        )?.toList() ?: emptyList()
                    val unaddressed =
                        activity.apiClient.gson.fromJson(
                            response.get("unaddressed_warehouses"),
                            Array<AssemblyOrderDto>::class.java
                        )?.toList() ?: emptyList()
                    // Only one group is shown. For example, with isWarehouseAddressed true, 3
                    // addressed and 5 unaddressed orders leave 3 rows.
                    val all = if (activity.prefs.isWarehouseAddressed) addressed else unaddressed
                    activity.orders = all
                    activity.adapter.notifyDataSetChanged()
                    // An empty result shows an info state with a hint in the month picker instead
                    // of rows.
                    if (all.isEmpty()) {
                        activity.setLoading(false)
                        activity.binding.monthPicker.showInfo(
                            activity.getString(R.string.state_empty_generic),
                            activity.getString(R.string.empty_orders_hint)
                        )
                    } else activity.setLoading(true)
                }
            }

            1 -> {
                val activity = target as FeedbackActivity
                val errorMessage = payload as String
                val feedbackItems = data as List<FeedbackItemDto>
                // Cleared first so a new load can start whether this one succeeded or failed.
                activity.loadStarted = false
                // Empty error text means success: the items are stored, shown and passed to
                // FeedbackState.acknowledge.
                if (errorMessage.isEmpty()) {
                    activity.items = feedbackItems
                    activity.showItems(feedbackItems)
                    FeedbackState.acknowledge(activity, feedbackItems)
                } else if (activity.items.isEmpty()) {
                    activity.binding.stateView.showError(
                        activity.getString(R.string.feedback_load_error),
                        ReloadItemsCallback(activity),
                    )
                }
            }

            2 -> {
                val targetMap = payload as HashMap<ReceiptItemsActivity.SeriesTarget, String>
                val activity = target as ReceiptItemsActivity
                val unresolved = data as ArrayList<ReceiptItemsActivity.SeriesTarget>
                // Each resolved target gets its series GUID where its kind keeps it: kind 0 by
                // index on the line, kind 1 on the matching expiration entry, and any other kind
                // on the line itself.
                targetMap.forEach { entry ->
                    val target = entry.key
                    val seriesGuid = entry.value
                    when (target.kind) {
                        0 -> target.line.setSeriesGuidIdAt(
                            target.index,
                            seriesGuid
                        ) // Устанавливаем GUID для series
                        // Expiration: проставляем seriesGuid в element
                        1 -> {
                            // The entry is replaced by a copy rather than edited; when no entry
                            // has that expiration, the GUID is not stored.
                            val idx =
                                target.line.expirationEntries.indexOfFirst { it.seriesExpiration == target.expiration }
                            if (idx >= 0) target.line.expirationEntries[idx] =
                                target.line.expirationEntries[idx].copy(seriesGuid = seriesGuid)
                        }
                        else -> target.line.seriesGuid = seriesGuid // Устанавливаем GUID для one
                    }
                }
                // The cache is written only when something changed, and submission then continues
                // with the targets that got no GUID.
                if (targetMap.isNotEmpty()) activity.saveItemsCache()
                activity.proceedSubmit(unresolved)
            }

            3 -> {
                val activity = payload as MenuActivity
                val result = target as SyncResult
                val syncStatus = data as SyncPayload?
                activity.pendingFlag = false
                DialogUtils.applyUpdateStatusColor(activity.window.decorView)
                // The network error is checked first, so it wins over any payload; otherwise a
                // non-null payload re-enables refresh and rebuilds the menu, and null means there
                // were no updates.
                if (result.code == SyncResult.Code.NETWORK_ERROR) {
                    Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_LONG).show()
                } else if (syncStatus != null) {
                    activity.refreshSuppressed = false
                    activity.refreshMenu()
                } else {
                    Toast.makeText(activity, R.string.error_no_updates, Toast.LENGTH_LONG)
                        .show()
                }
            }

            4 -> {
                val activity = payload as NomenclatureReferenceActivity
                val mappings = data as File
                // Nothing is applied to an activity that is closing.
                if (!activity.isFinishing) {
                    val m = target as List<NomenclatureRefDto>?
                    if (m == null) {
                        // A null list deletes the mappings file and shows an empty list.
                        mappings.delete()
                        activity.setItems(emptyList())
                    } else activity.setItems(m)
                }
            }

            else -> {
                (target as PickingItemsActivity).saveLineProgress(
                    data as PickingItemsActivity.PickingLine,
                    false,
                    payload as String
                )
            }
        }
    }
}
