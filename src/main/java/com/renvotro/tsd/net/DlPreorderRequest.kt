package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName

/**
 * The order is named either by its guid under "order_guid" or, from the places screen, by the
 * picking guid under "realization_request_guid" together with the number of places.
 */
data class DlPreorderRequest(
    @SerializedName("order_guid")
    val orderGuid: String = "",
    @SerializedName("realization_request_guid") val realizationRequestGuid: String = "",
    @SerializedName("place_quantity") val placeQuantity: Int = 0
)
