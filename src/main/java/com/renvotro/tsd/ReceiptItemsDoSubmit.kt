/*
 * Retrofit callback for the receipt posting request. A successful reply with a body refreshes the
 * tab badge, clears the cached lines and starts a background runnable. It then announces the
 * receipt number and turns the submit button into an OK button that finishes the activity. An
 * unsuccessful reply or a transport failure re-enables submission and shows an error. The
 * companion gives static entry points for the completion report and for closing the screen.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import com.renvotro.tsd.net.OperationResponse
import com.renvotro.tsd.net.ReceiptProgressApi
import app.scan.input.DialogUtils
import app.prefs.BadgeCounter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReceiptItemsDoSubmit(private val activity: ReceiptItemsActivity) : Callback<OperationResponse?> {

    override fun onResponse(call: Call<OperationResponse?>, response: Response<OperationResponse?>) {
        val activity = activity
        val binding = activity.binding
        // The loading state is switched off before the result is checked, so the button is
        // released on both success and error.
        activity.setLoading(binding.submitButton, false)

        // The body is read once, so a successful code with an empty body falls into the error
        // branch.
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // Документ проведён: обновляем бейдж, сбрасываем кэш строк и в фоне
            // сообщаем о завершении заявки.
            BadgeCounter.invalidateTab(activity, 1)
            ReceiptItemsActivity.clearItemsCache(activity)
            // The completion report runs on a bare background thread and is not awaited. Its
            // outcome never reaches this screen.
            Thread(ReceiptItemsRunnable(activity, 2)).start()

            Toast.makeText(activity, activity.getString(R.string.receipt_doc_posted, body.receiptNumber), Toast.LENGTH_LONG).show()

            // After posting, the lines are emptied and the cache is cleared again after
            // refreshList, so both end up empty.
            activity.receiptLines.clear()
            activity.refreshList()
            ReceiptItemsActivity.clearItemsCache(activity)
            activity.showWarningState(activity.getString(R.string.receipt_doc_posted, body.receiptNumber))
            activity.enableSubmitButton()

            // From here the button acts as OK and closes the activity instead of submitting.
            binding.submitButton.setText(activity.getString(android.R.string.ok))
            binding.submitButton.setOnClickListener(ReceiptItemsClickHandler(activity, 4))
            binding.statusText.visibility = View.GONE
        } else {
            activity.enableSubmitButton()
            // When there is no error body, null is passed on to build the message.
            activity.showErrorState(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string()))
        }
    }

    override fun onFailure(call: Call<OperationResponse?>, t: Throwable) {
        // On failure nothing is cleared, so the lines and the cache remain for another attempt.
        activity.isLoading = false
        activity.enableSubmitButton()
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
    }

    companion object {
        @JvmStatic
        fun reportComplete(activity: ReceiptItemsActivity) {
            // Sends the warehouse GUID from the preferences together with the activity's order
            // GUID.
            ReceiptProgressApi.reportComplete(activity, activity.prefs.warehouseGuid, activity.orderGuid)
        }

        @JvmStatic
        fun closeOnClick(activity: ReceiptItemsActivity, v: View?) {
            // The clicked view is ignored.
            activity.finish()
        }

    }
}
