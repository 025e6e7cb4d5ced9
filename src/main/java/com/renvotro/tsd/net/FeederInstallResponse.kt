/*
 * Maps the JSON reply to an install: the installed record's fields, a replaced flag, and error and
 * error_text strings, each bound through SerializedName.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Defaults make absent keys read as empty strings and replaced as false, so an empty error means
 * the key was missing or blank.
 */
data class FeederInstallResponse(
    @field:b("feeder_code")
    val feederCode: String = "",
    
    @field:b("replaced")
    val replaced: Boolean = false,
    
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
    val installedByName: String = "",
    
    @field:b("error")
    val error: String = "",
    
    @field:b("error_text")
    val errorText: String = ""
)
