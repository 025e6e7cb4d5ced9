package com.renvotro.tsd.net

import J0.b

/**
 * Defaults to an empty list, so documents is never null.
 */
data class InventoryDocumentsResponse(
    @field:b("documents") val documents: List<InventoryDocumentDto> = emptyList()
)
