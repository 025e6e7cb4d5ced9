/*
 * Retrofit callback for a barcode lookup of a nomenclature. Both outcomes first switch the loading
 * state off. A usable reply is handed to onNomenclatureScanned, and anything else ends in a toast.
 */
package com.renvotro.tsd

import android.util.Log
import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

class ReceiptNomenclatureCallback(
    private val activity: ReceiptItemsActivity,
    private val barcode: String
) : Callback<NomenclatureDto> {
    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        // A transport failure shows the error text rather than the not-found message with the
        // barcode.
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        activity.setLoading(false)
        val nom = response.body()
        // Logs "null" for a missing body, so the response code is recorded even then.
        Log.i(
            "WHS_Receipt",
            "getNomenclature resp: code=" + response.code() +
                " guid=" + (nom?.nomenclatureGuid ?: "null") +
                " series=" + (nom?.series ?: "null")
        )
        // An empty nomenclatureGuid counts as not found, the same as a failed code or missing
        // body; the toast shows the scanned barcode.
        if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
            activity.onNomenclatureScanned(nom)
        } else {
            // The barcode given at construction is the only part of the request this callback
            // keeps, and it exists for this message.
            activity.showToast(activity.getString(R.string.scan_not_found, barcode))
        }
    }
}
