/*
 * Names one series by GUID in JSON, with quantity defaulting to 1.0.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PackAggregateItem(
    @b("series_guid") val seriesGuid: String,
    @b("quantity") val quantity: Double = 1.0,
)
