/*
 * Returns true for series-tracked lines that carry no series or expiration data and whose item key
 * is in seriesKeys.
 */
package com.renvotro.tsd

internal class RedundantTemplateFilter(
    private val seriesKeys: Set<String>
) : (ReceiptItemsActivity.ReceiptLine) -> Boolean {
    override fun invoke(line: ReceiptItemsActivity.ReceiptLine): Boolean {
        if (!line.dto.series || line.seriesGuid.isNotEmpty() || line.seriesNumber.isNotEmpty() ||
            line.seriesExpiration.isNotEmpty() || line.seriesNumbers.isNotEmpty() ||
            line.expirationEntries.isNotEmpty() || line.plannedExpirations.isNotEmpty()
        ) return false
        // Keys take the form nomenclatureGuid|characteristicGuid, and seriesKeys must use the same
        // case-sensitive format.
        val key = "${line.dto.nomenclatureGuid}|${line.dto.characteristicGuid}"
        return key in seriesKeys
    }
}
