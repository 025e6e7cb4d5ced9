/*
 * Handles a nomenclature lookup for a scanned barcode. A successful response with a non-empty
 * nomenclatureGuid goes to handleNomenclatureScan with an empty series code; anything else shows a
 * not-found toast naming the barcode. Transport failures show DialogUtils' error message as a
 * toast.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnBarcodeNomenclatureCallback(
    private val activity: PlacementItemsActivity,
    private val barcode: String,
) : Callback<NomenclatureDto> {
    override fun onResponse(
        call: Call<NomenclatureDto>,
        response: Response<NomenclatureDto>,
    ) {
        activity.setLoading(false)
        val nomenclatureDto = response.body()
        if (response.isSuccessful && null != nomenclatureDto && nomenclatureDto.nomenclatureGuid.isNotEmpty()) {
            activity.handleNomenclatureScan(nomenclatureDto, "")
        } else {
            activity.showToast(activity.getString(R.string.scan_not_found, barcode))
        }
    }

    override fun onFailure(
        call: Call<NomenclatureDto>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        activity.showToast(DialogUtils.errorMessage(activity, t))
    }
}
