/*
 * Handles a lookup of a series by GUID for a nomenclature the activity already knows. When the
 * server returns a series, it finds or creates the matching count position and opens the quantity
 * dialog for that series, starting at 0.0. Otherwise it reports the scanned GUID as not found.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResolveSeriesByGuidCallback(
    private val activity: CellInventoryActivity,
    private val seriesGuid: String,
    private val nomenclature: NomenclatureDto,
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val s = response.body()
        if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty()) {
            // An empty characteristicGuid on the nomenclature matches any characteristic, so the
            // first position with that nomenclature is used.
            val pos = activity.positions.find {
                it.nomenclatureGuid == nomenclature.nomenclatureGuid &&
                    (nomenclature.characteristicGuid.isEmpty() ||
                        it.characteristicGuid == nomenclature.characteristicGuid)
            } ?: CellInventoryActivity.CountPosition(
                nomenclature.nomenclatureGuid, nomenclature.characteristicGuid,
                nomenclature.nomenclatureName, nomenclature.characteristic, true, 0.0, true,
            ).also { activity.positions.add(it); activity.refreshList() }
            activity.showQtyDialog(pos, s.seriesGuid, CellInventoryActivity.seriesLabelOf(s), 0.0, null)
        } else {
            activity.showMessage(activity.getString(R.string.cell_inventory_series_not_found, seriesGuid))
        }
    }

    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
