/*
 * Receives a picking order for the placement screen, stores it in a shared-preferences JSON cache
 * keyed by the activity's orderGuid, then hands it to applyOrder. Cache errors are swallowed, so a
 * bad stored value or a failed write never blocks applying the order. On transport failure the
 * error state appears only when no lines are loaded; otherwise the offline state is shown.
 */
package com.renvotro.tsd

import com.google.gson.JsonObject
import com.renvotro.tsd.net.PickingOrderDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadOrderCallback(private val activity: PlacementItemsActivity) :
    Callback<PickingOrderDto> {
    override fun onResponse(
        call: Call<PickingOrderDto>,
        response: Response<PickingOrderDto>,
    ) {
        activity.setLoading(false)
        val order = response.body()
        if (response.isSuccessful && null != order) {
            // Cache the loaded order under its guid
            val cached =
                try {
                    // If the stored text cannot be parsed, the cache restarts from an empty
                    // object, dropping every earlier entry on the next write.
                    activity.apiClient.gson.fromJson(
                        activity.prefs.prefs.getString("placement_order_cache", "{}") ?: "",
                        JsonObject::class.java,
                    )
                } catch (ignored: Exception) {
                    null
                }
            try {
                val jsonObject = cached ?: JsonObject()
                // add replaces any entry already stored under the same guid, so the cache keeps
                // one order per guid.
                jsonObject.add(activity.orderGuid, activity.apiClient.gson.toJsonTree(order))
                activity.prefs.prefs.edit().putString("placement_order_cache", jsonObject.toString())
                    .apply()
            } catch (ignored2: Exception) {
            }
            activity.applyOrder(order)
            return
        }
        activity.showErrorState(
            DialogUtils.serverErrorMessage(
                activity,
                response.errorBody()?.string(),
            ),
        )
    }

    override fun onFailure(
        call: Call<PickingOrderDto>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        if (activity.lines.isEmpty()) {
            activity.showErrorState(DialogUtils.errorMessage(activity, t))
        } else {
            activity.showOfflineState()
        }
    }
}
