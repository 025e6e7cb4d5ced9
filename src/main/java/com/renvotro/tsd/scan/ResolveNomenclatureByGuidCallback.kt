/*
 * Receives the server reply to a nomenclature lookup by guid, and each outcome first clears the
 * owner's loading state. A successful reply with a body and a non-empty nomenclature guid is
 * cached under the barcode it carries and handed on. Anything else shows the requested guid in a
 * not-found toast.
 */
package com.renvotro.tsd.scan

import android.widget.Toast
import app.scan.input.errorMessage
import com.renvotro.tsd.R
import com.renvotro.tsd.net.NomenclatureDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Callback for nomenclature lookup by guid. */
internal class ResolveNomenclatureByGuidCallback(
    private val owner: BaseScanActivity,
    private val guid: String,
) : Callback<NomenclatureDto> {

    override fun onResponse(call: Call<NomenclatureDto>, response: Response<NomenclatureDto>) {
        owner.setLoading(false)
        val dto = response.body()
        if (response.isSuccessful && dto != null && dto.nomenclatureGuid.isNotEmpty()) {
            owner.barcodeToGuid[dto.barcode] = dto.nomenclatureGuid
            // A line is added only when handleNomenclature declines the item.
            if (!owner.handleNomenclature(dto)) owner.addScannedItem(dto)
        } else {
            Toast.makeText(
                owner,
                owner.getString(R.string.scan_not_found, guid),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onFailure(call: Call<NomenclatureDto>, t: Throwable) {
        owner.setLoading(false)
        Toast.makeText(owner, errorMessage(owner, t), Toast.LENGTH_LONG).show()
    }
}
