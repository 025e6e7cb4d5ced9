/*
 * Handles a barcode scan for a nomenclature item. It finds the matching count position, or appends
 * a new one with 0.0, and then branches. Serial items open the series prompt, and other items open
 * the quantity dialog prefilled with the accounted quantity. An empty GUID or a failed lookup
 * shows a not-found message with the barcode.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScanNomenclatureCallback(
    private val activity: CellInventoryActivity,
    private val barcode: String,
) : Callback<NomenclatureDto> {
    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        activity.setLoading(false)
        val dto = response.body()
        if (response.isSuccessful && dto != null && dto.nomenclatureGuid.isNotEmpty()) {
            val pos = activity.positions.find {
                // An empty characteristicGuid in the response matches any characteristic of that
                // nomenclature.
                it.nomenclatureGuid == dto.nomenclatureGuid &&
                    (dto.characteristicGuid.isEmpty() || it.characteristicGuid == dto.characteristicGuid)
            } ?: CellInventoryActivity.CountPosition(
                dto.nomenclatureGuid, dto.characteristicGuid, dto.nomenclatureName,
                dto.characteristic, dto.series, 0.0, true,
            ).also { activity.positions.add(it); activity.refreshList() }
            // The series flag comes from the existing position when one matches; otherwise it
            // comes from the scanned dto.
            if (pos.series) {
                activity.showSeriesPrompt(pos)
            } else {
                // Quantity entry for a non-serial item passes an empty series GUID and an empty
                // label.
                activity.showQtyDialog(pos, "", "", pos.accounted, null)
            }
        } else {
            activity.showMessage(activity.getString(R.string.scan_not_found, barcode))
        }
    }

    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
