/*
 * Retrofit callback for a resorting submission. A successful reply with a body toasts the order
 * number and clears the cell, the balances, both sides' nomenclature and series, and the
 * quantities. It then returns to the first step of the chosen mode. A failed reply or a transport
 * error puts the screen back in CONFIRM and shows the error.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.scan.input.DialogUtils
import com.renvotro.tsd.net.OperationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Result of a resorting sent by ButtonClickListener: success starts over, a failure stays on the summary. */
class SubmitResortingCallback(private val activity: ResortingActivity) : Callback<OperationResponse> {
    override fun onResponse(call: Call<OperationResponse>, response: Response<OperationResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            Toast.makeText(activity, activity.getString(R.string.resorting_submitted, body.orderNumber), Toast.LENGTH_LONG).show()
            // Reset state
            activity.cell = null
            activity.balances.clear()
            activity.fromNomenclature = null
            activity.fromSeries = null
            activity.fromQuantity = 0.0
            activity.enteredQuantity = 0.0
            activity.toNomenclature = null
            activity.toSeries = null
            // Cell-first mode restarts by waiting for a cell, and the other mode restarts at
            // choosing the source item.
            activity.state = if (activity.isCellFirstMode()) ResortingActivity.State.WAIT_CELL else ResortingActivity.State.SELECT_FROM_ITEM
            activity.updateView()
        } else {
            // The error text is taken before the view is redrawn and is shown after it.
            val eb = DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())
            // On error the same selection stays on screen in CONFIRM, so submit can be
            // pressed again.
            activity.state = ResortingActivity.State.CONFIRM
            activity.updateView()
            activity.showToast(eb)
        }
    }
    override fun onFailure(call: Call<OperationResponse>, t: Throwable) {
        // A transport failure is handled like a server error.
        activity.state = ResortingActivity.State.CONFIRM
        activity.updateView()
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
