/*
 * Handles a scanned series QR code. The server returns the series together with its nomenclature,
 * so the position is found or created from the series data alone. The quantity dialog then opens
 * for that series, starting at 0.0. A response without a series GUID or a nomenclature GUID
 * reports the scanned GUID as not found.
 */
package com.renvotro.tsd

import app.scan.input.DialogUtils
import com.renvotro.tsd.net.SeriesDto
import util.StringUtils as StringOps
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesQrCallback(
    private val activity: CellInventoryActivity,
    private val seriesGuid: String,
) : Callback<SeriesDto> {
    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
        activity.setLoading(false)
        val s = response.body()
        if (response.isSuccessful && s != null && s.seriesGuid.isNotEmpty() &&
            s.nomenclatureGuid.isNotEmpty()
        ) {
            // GUIDs are compared through StringOps.eq rather than ==, and an empty
            // characteristicGuid matches any characteristic.
            val pos = activity.positions.find {
                StringOps.eq(it.nomenclatureGuid, s.nomenclatureGuid) &&
                    (s.characteristicGuid.isEmpty() || StringOps.eq(it.characteristicGuid, s.characteristicGuid))
            } ?: CellInventoryActivity.CountPosition(
                s.nomenclatureGuid, s.characteristicGuid, s.nomenclatureName,
                s.characteristic, true, 0.0, true,
            ).also { activity.positions.add(it); activity.refreshList() }
            activity.showQtyDialog(pos, s.seriesGuid, CellInventoryActivity.seriesLabelOf(s), 0.0, null)
        } else {
            activity.showMessage(activity.getString(R.string.cell_inventory_series_not_found, seriesGuid))
        }
    }

    /**
     * A network failure only shows the error; no position is added and no dialog opens.
     */
    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
        activity.setLoading(false)
        activity.showMessage(DialogUtils.errorMessage(activity, t))
    }
}
