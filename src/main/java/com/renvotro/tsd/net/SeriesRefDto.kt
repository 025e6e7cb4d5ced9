package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Одна серия из ответа сервера (поле `series`).
 *
 * [stock] — остаток серии; может отсутствовать.
 */
data class SeriesRefDto(
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("production_date") val productionDate: String = "",
    @b("stock") val stock: Double? = null,
)
