/*
 * Gson-mapped wrapper whose stages list defaults to empty.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

data class ProductionStagesResponse(
    @SerializedName("stages") val stages: List<ProductionStageDto> = emptyList()
)
