package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

// Позиция внутри короба.

data class BoxItemDto(
    @SerializedName("nomenclature_guid")      val nomenclatureGuid:     String  = "",
    @SerializedName("nomenclature_name")      val nomenclatureName:     String  = "",
    @SerializedName("nomenclature_full_name") val nomenclatureFullName: String  = "",
    @SerializedName("article")                val article:              String  = "",
    @SerializedName("characteristic_guid")    val characteristicGuid:   String  = "",
    @SerializedName("characteristic")         val characteristic:       String  = "",
    @SerializedName("series_guid")            val seriesGuid:           String  = "",
    @SerializedName("series_number")          val seriesNumber:         String  = "",
    @SerializedName("quantity")               val quantity:             Double  = 0.0,
    @SerializedName("unit")                   val unit:                 String  = "",
    @SerializedName("series")                 val series:               Boolean = false,
)
