/*
 * Handles a nomenclature lookup by guid made together with a series code. A successful response
 * with a non-empty nomenclatureGuid is passed to handleNomenclatureScan along with that series
 * code. Anything else shows a not-found toast naming the requested guid, and transport failures
 * show DialogUtils' error message as a toast.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import app.scan.input.DialogUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveNomenclatureByGuidCallback(
    private val activity: PlacementItemsActivity,
    private val seriesCode: String,
    private val guid: String,
) : Callback<NomenclatureDto> {
    override fun onResponse(
        call: Call<NomenclatureDto>,
        response: Response<NomenclatureDto>,
    ) {
        activity.setLoading(false)
        val nomenclatureDto = response.body()
        if (response.isSuccessful && null != nomenclatureDto && nomenclatureDto.nomenclatureGuid.isNotEmpty()) {
            activity.handleNomenclatureScan(nomenclatureDto, seriesCode)
        } else {
            activity.showToast(activity.getString(R.string.scan_not_found, guid))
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
