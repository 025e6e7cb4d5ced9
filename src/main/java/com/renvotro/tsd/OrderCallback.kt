/*
 * Handles the reply to an order refresh. A returned order is cached and then applied to the
 * screen, while an error reply is routed by the code that extractError finds in its body.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.PickingOrderDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.TsdHelpers

/** Обновление заказа. */
class OrderCallback(private val activity: PickingItemsActivity) : Callback<PickingOrderDto> {
        override fun onResponse(call: Call<PickingOrderDto>, response: Response<PickingOrderDto>) {
            activity.setLoading(false)
            val refreshed = response.body()
            if (response.isSuccessful && refreshed != null) {
                activity.cacheOrder(refreshed)
                activity.applyOrder(refreshed)
            } else {
                // The error body is read once here, and that one text serves both extractError and
                // the generic server message.
                val serverError = response.errorBody()?.string()
                val code = activity.extractError(serverError)
                if (code == "picking_already_completed") {
                    // An order already completed on the server ends picking, passing the negation
                    // of printPending.
                    activity.finishPicking(!activity.printPending)
                } else if (code == "task_assigned_to_other") {
                    activity.handleTakenByOther()
                } else {
                    activity.showErrorState(TsdHelpers.serverErrorMessage(activity, serverError))
                }
            }
        }

        override fun onFailure(call: Call<PickingOrderDto>, t: Throwable) {
            activity.setLoading(false)
            // With no lines loaded yet, the whole screen switches to the error state; otherwise
            // the loaded lines stay and onOrderLoadFailed is called instead.
            if (activity.lines.isEmpty()) {
                activity.showErrorState(TsdHelpers.errorMessage(activity, t))
            } else {
                activity.onOrderLoadFailed()
            }
        }
    }
