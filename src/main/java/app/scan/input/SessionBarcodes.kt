package app.scan.input

import app.printer2.TsplBuilder

object SessionBarcodes {
    val knownSessionPrefixes = listOf(
        "login:", "store:", "picking:", "order:", "receipt:", "placement:"
    )

    /**
     * Returns the node code of a scanned barcode ("feeder:" prefix stripped), or null for session
     * prefixes, series/nomenclature/box codes and codes longer than 64 characters.
     */
    fun extractFeederCode(barcode: String): String? {
        val v = barcode.trim()
        if (v.isEmpty()) return null
        val lower = v.lowercase()
        // Both sides are lowercased, so prefixes match in any case.
        if (knownSessionPrefixes.any { lower.startsWith(it.lowercase()) }) return null
        if (lower.startsWith("feeder:")) {
            // Cuts the 7 characters of "feeder:" from v, keeping the node's original case.
            val node = v.substring(7).trim()
            return if (node.isNotEmpty() && node.length <= 64) node else null
        }
        if (lower.startsWith("series:") || lower.startsWith("nom:") || lower.startsWith("box:")) return null
        // Codes TsplBuilder reads as nomenclature barcodes are not node codes.
        if (TsplBuilder.parseNomenclatureBarcode(v) != null) return null
        return if (v.length <= 64) v else null
    }
}
