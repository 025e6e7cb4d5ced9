/*
 * Holds one nomenclature entry parsed by Gson. Each property's backing field is bound to a
 * snake_case JSON key through SerializedName, imported as b. Nested lists carry characteristics,
 * series and barcodes.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Keys absent from
 * the JSON keep these defaults, and a missing stock stays null rather than 0.
 */
data class NomenclatureRefDto(
    @field:b("nomenclature_guid") val nomenclatureGuid: String = "",
    @field:b("nomenclature_code") val nomenclatureCode: String = "",
    @field:b("nomenclature_name") val nomenclatureName: String = "",
    @field:b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @field:b("article") val article: String = "",
    @field:b("parent_guid") val parentGuid: String = "",
    @field:b("parent_name") val parentName: String = "",
    @field:b("series") val series: Boolean = false,
    @field:b("series_number_required") val seriesNumberRequired: Boolean = false,
    @field:b("series_expiration_required") val seriesExpirationRequired: Boolean = false,
    @field:b("stock") val stock: Double? = null,
    @field:b("characteristics") val characteristics: List<CharacteristicRefDto> = emptyList(),
    @field:b("series_list") val seriesList: List<SeriesRefDto> = emptyList(),
    @field:b("barcodes") val barcodes: List<String> = emptyList(),
)
