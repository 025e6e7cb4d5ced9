/*
 * JSON result that describes one box, with its code, nomenclature and total quantity, plus
 * optional error fields.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * All parameters have defaults, so keys missing from the JSON keep empty strings, zero or null;
 * only the two error fields are nullable.
 */
data class PackAggregateResponse(
    @b("box_guid") val boxGuid: String = "",
    @b("box_code") val boxCode: String = "",
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("quantity_total") val quantityTotal: Double = 0.0,
    @b("error") val error: String? = null,
    @b("error_text") val errorText: String? = null,
)
