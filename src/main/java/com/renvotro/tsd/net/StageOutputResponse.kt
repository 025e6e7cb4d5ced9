/*
 * Gson-mapped reply to a stage output post. Because every field has a default, an omitted field
 * reads as empty or zero instead of null.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class StageOutputResponse(
    @b("stage_guid") val stageGuid: String = "",
    @b("stage_number") val stageNumber: String = "",
    @b("row_key") val rowKey: String = "",
    @b("quantity") val quantity: Double = 0.0,
    @b("status") val status: String = "",
    @b("error") val error: String = "",
    @b("error_text") val errorText: String = "",
)
