/*
 * Holds one feeder entry as Gson reads it from snake_case JSON keys; every field defaults to empty
 * text or false, so a key missing from the reply keeps that default.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class FeederListItemDto(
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
