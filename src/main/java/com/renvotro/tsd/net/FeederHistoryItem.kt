/*
 * Holds one history record mapped by Gson, each property bound to its snake_case JSON key through
 * SerializedName, imported as b.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * All defaults are empty strings, so a key absent from the JSON reads as an empty string, not
 * null.
 */
data class FeederHistoryItem(
    @field:b("feeder_code")
    val feederCode: String = "",
    
    @field:b("nomenclature_guid")
    val nomenclatureGuid: String = "",
    
    @field:b("nomenclature_name")
    val nomenclatureName: String = "",
    
    @field:b("characteristic")
    val characteristic: String = "",
    
    @field:b("series_guid")
    val seriesGuid: String = "",
    
    @field:b("series_number")
    val seriesNumber: String = "",
    
    @field:b("series_expiration")
    val seriesExpiration: String = "",
    
    @field:b("installed_at")
    val installedAt: String = "",
    
    @field:b("installed_by_name")
    val installedByName: String = ""
)
