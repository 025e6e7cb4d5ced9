/*
 * Receives the server reply to a barcode lookup for a BaseScanActivity, and every outcome first
 * clears the loading state. A reply with a successful status, a body and a non-empty nomenclature
 * guid is cached and passed on. Any other reply shows the scanned barcode in a long not-found
 * toast.
 */
package com.renvotro.tsd.scan

import android.widget.Toast
import app.scan.input.errorMessage
import com.renvotro.tsd.R
import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LookupNomenclatureCallback(
    private val owner: BaseScanActivity,
    private val barcode: String,
) : Callback<NomenclatureDto> {

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        owner.setLoading(false)
        val body = response.body()
        if (response.isSuccessful && body != null && body.nomenclatureGuid.isNotEmpty()) {
            owner.barcodeToGuid[body.barcode] = body.nomenclatureGuid
            // A scanned line is added only when handleNomenclature returns false.
            if (!owner.handleNomenclature(body)) {
                owner.addScannedItem(body)
            }
        } else {
            Toast.makeText(
                owner,
                owner.getString(R.string.scan_not_found, barcode),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        owner.setLoading(false)
        Toast.makeText(owner, errorMessage(owner, t), Toast.LENGTH_LONG).show()
    }
}
