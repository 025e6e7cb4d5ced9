/*
 * Carries one feeder's status with the same JSON keys and defaults as FeederListItemDto, so any
 * missing key reads as empty text, or false for installed.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class FeederStatusResponse(
    @b("feeder_code") val feederCode: String = "",
    @b("installed") val installed: Boolean = false,
    @b("nomenclature_guid") val nomenclatureGuid: String = "",
    @b("nomenclature_name") val nomenclatureName: String = "",
    @b("characteristic") val characteristic: String = "",
    @b("series_guid") val seriesGuid: String = "",
    @b("series_number") val seriesNumber: String = "",
    @b("series_expiration") val seriesExpiration: String = "",
    @b("installed_at") val installedAt: String = "",
    @b("installed_by_name") val installedByName: String = "",
)
