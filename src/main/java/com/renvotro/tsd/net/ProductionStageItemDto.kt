/*
 * Gson-mapped line of a production stage, naming the nomenclature, its characteristic and series,
 * each as a GUID plus readable text, with an amount and whether it is produced.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for this
 * class.
 */
data class ProductionStageItemDto(
    @SerializedName("row_key") val rowKey: String = "",
    @SerializedName("nomenclature_guid") val nomenclatureGuid: String = "",
    @SerializedName("nomenclature_name") val nomenclatureName: String = "",
    @SerializedName("characteristic_guid") val characteristicGuid: String = "",
    @SerializedName("characteristic") val characteristic: String = "",
    @SerializedName("series_guid") val seriesGuid: String = "",
    @SerializedName("series_number") val seriesNumber: String = "",
    @SerializedName("series_expiration") val seriesExpiration: String = "",
    @SerializedName("quantity") val quantity: Double = 0.0,
    @SerializedName("produced") val produced: Boolean = false
)
