/*
 * Handles the reply to a nomenclature lookup by scanned barcode. It always clears the loading
 * state first, then either hands the found item to the activity or shows a not-found message
 * naming the barcode.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.TsdHelpers

/** Поиск номенклатуры по штрихкоду. */
class NomenclatureCallback(private val activity: PickingItemsActivity, private val barcode: String) : Callback<NomenclatureDto> {
        override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
            activity.setLoading(false)
            val found = response.body()
            // A successful reply with no body or with an empty nomenclatureGuid counts as not
            // found, the same as an error status.
            if (response.isSuccessful && found != null && found.nomenclatureGuid.isNotEmpty()) {
                activity.onNomenclatureScanned(found, "")
            } else {
                activity.showMessage(activity.getString(R.string.scan_not_found, barcode))
            }
        }

        override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
            activity.setLoading(false)
            activity.showMessage(TsdHelpers.errorMessage(activity, t))
        }
    }
