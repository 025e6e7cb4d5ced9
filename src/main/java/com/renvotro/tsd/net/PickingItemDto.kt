package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Строка задания на сборку.
 */
data class PickingItemDto(
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("article")           val article: String = "",
    @b("characteristic_guid") val characteristicGuid: String = "",
    @b("characteristic")    val characteristic: String = "",
    @b("cell")              val cell: String = "",
    @b("cell_guid")         val cellGuid: String = "",
    @b("quantity")          val quantity: Double = 0.0,
    @b("quantity_picked")   val quantityPicked: Double = 0.0,
    @b("series")                     val series: Boolean = false,
    @b("series_number_required")     val seriesNumberRequired: Boolean = false,
    @b("series_expiration_required") val seriesExpirationRequired: Boolean = false,
    @b("series_instance")            val seriesInstance: Boolean? = null,
    // Серия и срок годности, уже заданные на строке.
    @b("series_guid")             val seriesGuid: String = "",
    @b("series_number")           val seriesNumber: String = "",
    @b("series_expiration")       val seriesExpiration: String = "",
    @b("available_series")        val availableSeries: List<SeriesDto> = emptyList(),
    // Прогресс текущего пользователя.
    @b("quantity_picked_by_me")   val quantityPickedByMe: Double = 0.0,
    // Кто уже отобрал позицию.
    @b("picked_by")               val pickedBy: List<PickedByDto> = emptyList(),
    @b("cells")                   val cells: List<CellRefDto> = emptyList(),
)
