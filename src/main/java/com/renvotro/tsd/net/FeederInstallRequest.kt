/*
 * Carries warehouse GUID, feeder code and series GUID under snake_case JSON keys; no field has a
 * default.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class FeederInstallRequest(
    @field:b("warehouse_guid")
    val warehouseGuid: String,
    
    @field:b("feeder_code")
    val feederCode: String,
    
    @field:b("series_guid")
    val seriesGuid: String
)
