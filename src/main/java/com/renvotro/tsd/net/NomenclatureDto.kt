/*
 * Describes one goods item read from JSON: its codes, names, article, package, barcode and
 * characteristic, plus flags for series tracking and a required series expiration.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * The JSON key package maps to packageName because package is a Kotlin keyword, and missing keys
 * leave empty strings or false.
 */
data class NomenclatureDto(
    @field:b("nomenclature_guid") val nomenclatureGuid: String = "",
    @field:b("nomenclature_code") val nomenclatureCode: String = "",
    @field:b("nomenclature_name") val nomenclatureName: String = "",
    @field:b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @field:b("article") val article: String = "",
    @field:b("series") val series: Boolean = false,
    @field:b("series_expiration_required") val seriesExpirationRequired: Boolean = false,
    @field:b("characteristic_guid") val characteristicGuid: String = "",
    @field:b("characteristic") val characteristic: String = "",
    @field:b("package") val packageName: String = "",
    @field:b("barcode") val barcode: String = ""
)
