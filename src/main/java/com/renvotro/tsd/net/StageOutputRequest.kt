/*
 * Gson request body posting a quantity for one row key of a stage.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class StageOutputRequest(
    @b("stage_guid") val stageGuid: String,
    @b("row_key") val rowKey: String,
    @b("quantity") val quantity: Double,
)
