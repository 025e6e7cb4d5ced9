/*
 * Tries to place a scanned series barcode directly, by matching its series number against the
 * activity's lines, and falls back to guid-based resolution otherwise. The nomenclature guid to
 * match is the constructor's nomCode when non-empty, otherwise the response's. A matched line goes
 * to placeLine. With no match, or on transport failure, barcodes starting with "series:" go to
 * resolveSeriesByGuid and all others to resolveNomenclatureByGuid.
 */
package com.renvotro.tsd

import android.util.Log
import com.renvotro.tsd.net.SeriesDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OnBarcodeSeriesCallback(
    private val activity: PlacementItemsActivity,
    private val nomCode: String,
    private val barcode: String,
    private val seriesCode: String,
) : Callback<SeriesDto> {
    override fun onResponse(
        call: Call<SeriesDto>,
        response: Response<SeriesDto>,
    ) {
        activity.setLoading(false)
        val series = response.body()
        val stringFromDto = series?.seriesNumber ?: ""
        var stringFromDto2 = series?.nomenclatureGuid ?: ""
        if (nomCode.isNotEmpty()) {
            stringFromDto2 = nomCode
        }
        var pl: PlacementItemsActivity.PlacementLine? = null
        if (response.isSuccessful && null != series && stringFromDto.isNotEmpty() && stringFromDto2.isNotEmpty()) {
            // The first pass prefers a line not yet full (placed below quantity). The second
            // accepts any line with the same nomenclature and series number, so a full line is
            // still chosen when it is the only match.
            pl = activity.lines.firstOrNull { pl0: PlacementItemsActivity.PlacementLine ->
                PlacementItemsActivity.Companion.guidsMatch(pl0.dto.nomenclatureGuid, stringFromDto2) && (
                        pl0.seriesNumber.equals(stringFromDto, ignoreCase = true) && pl0.placed < pl0.dto.quantity
                    )
            }
            pl = pl ?: activity.lines.firstOrNull { pl0: PlacementItemsActivity.PlacementLine ->
                PlacementItemsActivity.Companion.guidsMatch(pl0.dto.nomenclatureGuid, stringFromDto2) && (
                        pl0.seriesNumber.equals(stringFromDto, ignoreCase = true)
                    )
            }
        }
        Log.i(
            "WHS_Placement",
            "series-number fallback: num=$stringFromDto wantNom=$stringFromDto2 match=${pl?.dto?.nomenclatureName}",
        )
        if (null != pl) {
            activity.placeLine(pl)
            return
        }
        if (barcode.startsWith("series:")) {
            activity.resolveSeriesByGuid(seriesCode)
        } else {
            activity.resolveNomenclatureByGuid(nomCode, seriesCode)
        }
    }

    override fun onFailure(
        call: Call<SeriesDto>,
        t: Throwable,
    ) {
        activity.setLoading(false)
        if (barcode.startsWith("series:")) {
            activity.resolveSeriesByGuid(seriesCode)
        } else {
            activity.resolveNomenclatureByGuid(nomCode, seriesCode)
        }
    }
}
