/*
 * Reads back the barcode with its nomenclature and characteristic GUIDs; any absent key stays an
 * empty string.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class GenerateBarcodeResponse(
    @b("barcode") val barcode: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
)
