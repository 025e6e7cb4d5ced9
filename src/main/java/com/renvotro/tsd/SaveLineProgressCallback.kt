/*
 * Reports failed save-progress calls back to the placement screen as error states; a successful
 * response triggers nothing here.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.OperationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.scan.input.DialogUtils

class SaveLineProgressCallback(private val activity: PlacementItemsActivity) : Callback<OperationResponse?> {
    override fun onResponse(call: Call<OperationResponse?>, response: Response<OperationResponse?>) {
        if (!response.isSuccessful) {
            // When the error body is absent, null is passed instead of server text to build the
            // message.
            activity.showErrorState(DialogUtils.serverErrorMessage(activity, if (response.errorBody() != null) response.errorBody()!!.string() else null))
        }
    }

    override fun onFailure(call: Call<OperationResponse?>, t: Throwable) {
        activity.showErrorState(DialogUtils.errorMessage(activity, t))
    }
}
