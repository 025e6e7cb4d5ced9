/*
 * Holds a Gson-mapped picking payload with picking and order identity, the partner, the place list
 * and an optional preorder, plus a display line derived from the order type. Every constructor
 * parameter has a default, so Kotlin also generates a no-argument constructor and keys absent from
 * the JSON keep these defaults.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

data class PickingPlacesResponse(
    @b("picking_guid") val pickingGuid: String = "",
    @b("picking_number") val pickingNumber: String = "",
    @b("picking_date") val pickingDate: String = "",
    @b("order_guid") val orderGuid: String = "",
    @b("order_number") val orderNumber: String = "",
    @b("order_date") val orderDate: String = "",
    @b("partner") val partner: String = "",
    @b("total_places") val totalPlaces: Int = 0,
    @b("places") val places: List<PickingPlaceDto> = emptyList(),
    @b("order_type") val orderType: String = "",
    @b("destination_warehouse_name") val destinationWarehouseName: String = "",
    @b("dl_preorder") val dlPreorder: DlPreorderDto? = null,
) {
    /** Строка контрагента/склада для UI: для transfer показывает "→ <склад>", иначе partner. */
    val counterpartLine: String
        get() = when {
            // Both conditions must hold: a "transfer" order with an empty destinationWarehouseName
            // falls back to partner rather than showing a bare arrow.
            orderType == "transfer" && destinationWarehouseName.isNotEmpty() ->
                "→ $destinationWarehouseName"
            else -> partner
        }
}
