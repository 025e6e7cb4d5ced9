/*
 * Handles the reply to a barcode generation request for one receipt line of the activity. Both
 * outcomes clear the loading state first. A usable reply stores the barcode on the line, redraws
 * and caches the list, closes the pack dialog and shows the code in a toast. Any other reply, or a
 * transport failure, only shows a toast.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.GenerateBarcodeResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

internal class GenerateBarcodeCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
) : Callback<GenerateBarcodeResponse> {
    override fun onResponse(
        call: Call<GenerateBarcodeResponse>,
        response: Response<GenerateBarcodeResponse>,
    ) {
        activity.setLoading(false)
        val result1 = response.body()
        // A successful reply with an empty barcode is also handled as an error. Retrofit's
        // errorBody() is null for successful responses, so in that case parseError receives null.
        if (
            response.isSuccessful &&
                result1 != null &&
                result1.barcode.length > 0
        ) {
            line.barcode = result1.barcode
            activity.refreshList()
            activity.saveItemsCache()
            activity.packDialog?.dismiss()
            activity.showToast(
                activity.getString(
                    2131689521,
                    result1.barcode,
                ),
            )
        } else {
            activity.showToast(
                activity.getString(
                    2131689520,
                    activity.apiClient.parseError(
                        response.errorBody()?.string(),
                    ),
                ),
            )
        }
    }

    override fun onFailure(
        call: Call<GenerateBarcodeResponse>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        activity.showToast(
            DialogUtils.errorMessage(
                activity,
                t,
            ),
        )
    }
}
