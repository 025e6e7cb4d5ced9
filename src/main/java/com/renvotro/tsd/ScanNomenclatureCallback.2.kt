/*
 * Handles the nomenclature lookup for a scan without a series. It clears loading, then reuses a
 * matching position or appends a new one with expected 0 and scanned true. Series-tracked
 * positions go to the series prompt, others straight to the quantity dialog. Errors are reported
 * through showScanError, not showMessage.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

/**
 * Находит или добавляет в список позицию по отсканированной номенклатуре и открывает
 * запрос серии либо диалог количества.
 */
class ScanNomenclatureCallback(
    private val activity: CellInventoryActivity,
    private val guid: String
) : Callback<NomenclatureDto> {
    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        activity.setLoading(false)
        val nom = response.body()
        if (response.isSuccessful && nom != null && nom.nomenclatureGuid.isNotEmpty()) {
            // An empty characteristicGuid in the reply matches any characteristic of that
            // nomenclature, and the first such position in list order wins.
            val pos = activity.positions.firstOrNull {
                it.nomenclatureGuid == nom.nomenclatureGuid &&
                    (nom.characteristicGuid.isEmpty() || it.characteristicGuid == nom.characteristicGuid)
            } ?: CellInventoryActivity.CountPosition(
                nomenclatureGuid = nom.nomenclatureGuid,
                characteristicGuid = nom.characteristicGuid,
                name = nom.nomenclatureName,
                characteristicName = nom.characteristic,
                series = nom.series,
                expected = 0.0,
                scanned = true
            ).also { activity.positions.add(it); activity.refreshList() }

            if (pos.series) {
                activity.showSeriesPrompt(pos)
            } else {
                // No series applies here, so the series guid and label are empty and the dialog
                // starts from pos.accounted.
                activity.showQtyDialog(pos, "", "", pos.accounted, null)
            }
        } else {
            // The scanned guid is shown, since the reply had no usable nomenclature.
            val msg = activity.getString(R.string.scan_not_found, guid)
            activity.showScanError(msg)
        }
    }

    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showScanError(DialogUtils.errorMessage(activity, t))
    }
}
