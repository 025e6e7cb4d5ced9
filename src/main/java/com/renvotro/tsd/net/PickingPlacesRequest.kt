/*
 * Neither field has a default, so each instance must be given a picking guid and a count.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PickingPlacesRequest(
    @b("picking_guid") val pickingGuid: String,
    @b("count") val count: Int
)
