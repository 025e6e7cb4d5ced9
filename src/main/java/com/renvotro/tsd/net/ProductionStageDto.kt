/*
 * Holds one production stage read by Gson, with its line items nested as ProductionStageItemDto
 * objects under the items key.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Planned and actual quantities are Doubles, so fractional amounts survive parsing.
 */
data class ProductionStageDto(
    @b("guid") val guid: String = "",
    @b("number") val number: String = "",
    @b("date") val date: String = "",
    @b("stage_name") val stageName: String = "",
    @b("product_name") val productName: String = "",
    @b("quantity_plan") val quantityPlan: Double = 0.0,
    @b("quantity_fact") val quantityFact: Double = 0.0,
    @b("status") val status: String = "",
    @b("items") val items: List<ProductionStageItemDto> = emptyList()
)
