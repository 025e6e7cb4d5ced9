package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/** Серия номенклатуры из ответа сервера; отсутствующие поля — пустые строки. */
data class SeriesDto(
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("nomenclature_full_name") val nomenclatureFullName: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("article") val article: String = "",
)
