package com.renvotro.tsd.net

import J0.b

/**
 * nomenclatureGuid has no default and must be given. characteristicGuid may be left empty.
 */
data class GenerateBarcodeRequest(
    @b("nomenclature_guid") val nomenclatureGuid: String,
    @b("characteristic_guid") val characteristicGuid: String = "",
)
