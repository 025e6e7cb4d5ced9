/*
 * Retrofit callback that resolves a nomenclature by GUID and hands a found one to
 * onNomenclatureScanned, the same path the barcode lookup uses.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for resolving a nomenclature by GUID. On success delegates to
 * ReceiptItemsActivity.onNomenclatureScanned; otherwise shows a not-found toast.
 */
internal class ReceiptResolveNomenclatureByGuidCallback(
    private val activity: ReceiptItemsActivity,
    private val guid: String
) : Callback<NomenclatureDto> {

    /**
     * Transport failure shows the error text, not the not-found toast with the GUID.
     */
    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showToast(app.scan.input.DialogUtils.errorMessage(activity, t))
    }

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        // Loading is switched off before the result is checked, so the indicator stops in every
        // outcome, as it also does on failure.
        activity.setLoading(false)
        val dto = response.body()
        // A successful reply with an empty nomenclatureGuid is treated as not found, and the toast
        // names the requested GUID.
        if (response.isSuccessful && dto != null && dto.nomenclatureGuid.isNotEmpty()) {
            activity.onNomenclatureScanned(dto)
        } else {
            activity.showToast(activity.getString(R.string.scan_not_found, guid))
        }
    }
}
