/*
 * Request body with a required nomenclature GUID and a characteristic GUID that is empty unless
 * given.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class GenerateBarcodeRequest(
    @b("nomenclature_guid") val nomenclatureGuid: String,
    @b("characteristic_guid") val characteristicGuid: String = "",
)
