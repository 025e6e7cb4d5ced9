/*
 * Carries the reply to an operation request: guid and number pairs for receipts, shipments,
 * transfers, inventories, orders and resortings, plus a status, a places prompt and a notFound
 * list of strings.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * Every parameter has a default, so a no-argument constructor exists; keys absent from the JSON
 * keep empty strings or an empty list, while askPlaces and askPlacesReason stay null.
 */
data class OperationResponse(
    @b("receipt_guid") val receiptGuid: String = "",
    @b("receipt_number") val receiptNumber: String = "",
    @b("shipment_guid") val shipmentGuid: String = "",
    @b("shipment_number") val shipmentNumber: String = "",
    // перемещения
    @b("transfer_guid") val transferGuid: String = "",
    @b("transfer_number") val transferNumber: String = "",
    // инвентаризации
    @b("inventory_guid") val inventoryGuid: String = "",
    @b("inventory_number") val inventoryNumber: String = "",
    @b("order_guid") val orderGuid: String = "",
    @b("order_number") val orderNumber: String = "",
    // пересортицы
    @b("resorting_guid") val resortingGuid: String = "",
    @b("resorting_number") val resortingNumber: String = "",
    @b("income_order_guid") val incomeOrderGuid: String = "",
    @b("outcome_order_guid") val outcomeOrderGuid: String = "",
    @b("status") val status: String = "",
    @b("ask_places") val askPlaces: Boolean? = null,
    @b("ask_places_reason") val askPlacesReason: String? = null,
    @b("not_found") val notFound: List<String> = emptyList(),
)
