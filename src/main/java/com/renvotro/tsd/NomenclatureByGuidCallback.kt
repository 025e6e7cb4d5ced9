/*
 * Handles the server's answer to a nomenclature look-up by GUID on the picking screen. Every
 * outcome clears loading first. A usable nomenclature goes to onNomenclatureScanned together with
 * the series GUID the scan carried. A network failure shows the error text, and any other reply
 * shows the not-found message.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import app.scan.input.errorMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NomenclatureByGuidCallback(
    private val activity: PickingItemsActivity,
    private val seriesGuid: String,
    private val guid: String
) : Callback<NomenclatureDto> {
    override fun onFailure(call: Call<NomenclatureDto>, throwable: Throwable) {
        activity.setLoading(false)
        // errorMessage turns the throwable into the text shown to the user; no retry is made.
        activity.showMessage(errorMessage(activity, throwable))
    }

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        // Loading is cleared on every outcome before anything is shown.
        activity.setLoading(false)
        val resolved = response.body()
        // A blank nomenclatureGuid is treated as not found, and the message shows the scanned
        // guid.
        if (response.isSuccessful && resolved != null && resolved.nomenclatureGuid.isNotEmpty()) {
            activity.onNomenclatureScanned(resolved, seriesGuid)
        } else {
            activity.showMessage(activity.getString(R.string.scan_not_found, guid))
        }
    }
}
