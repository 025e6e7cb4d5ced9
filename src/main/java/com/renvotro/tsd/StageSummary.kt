/*
 * Groups a representative stage item, an optional sibling item, a quantity and an amount.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.ProductionStageItemDto

internal class StageSummary(
        val representative: ProductionStageItemDto,
        val sibling: ProductionStageItemDto?,
        val quantity: Double,
        val amount: Double
)
