/*
 * Wraps the JSON list of inventory documents.
 */
package com.renvotro.tsd.net

import com.google.gson.annotations.SerializedName as b

/**
 * A missing key leaves an empty list.
 */
data class InventoryDocumentsResponse(
    @field:b("documents") val documents: List<InventoryDocumentDto> = emptyList()
)
