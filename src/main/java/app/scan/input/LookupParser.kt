/*
 * Turns scanned text into a lookup key. Session and "box:" prefixes map to StepKind markers.
 * "series:" and "nom:" payloads, and bare barcodes, become ByCode searches. Blank or unusable
 * input yields a StepKind marker.
 */
package app.scan.input

import app.printer2.TsplBuilder

/** Парсер отсканированного текста в маркер поиска. */
object LookupParser {

    val knownSessionPrefixes = listOf("login:", "store:", "picking:", "order:", "receipt:", "placement:", "interest:", "pack:")

    fun parseLookup(text: String?): LookupKey {
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) return StepKind.secondary
        val lower = s.lowercase()
        // Prefixes are compared case-insensitively and checked before "box:", "series:" and
        // "nom:".
        if (knownSessionPrefixes.any { lower.startsWith(it.lowercase()) }) return StepKind.quaternary
        if (lower.startsWith("box:")) return StepKind.quinary
        if (lower.startsWith("series:")) {
            // The code is cut from the original string, so its case is kept: "Series: Ab1 " gives
            // ByCode("Ab1", "").
            val code = s.substring("series:".length).trim()
            return if (code.isNotEmpty()) ByCode(code, "") else StepKind.secondary
        }
        if (lower.startsWith("nom:")) {
            val parsed = TsplBuilder.parseNomenclatureBarcode(s)
            if (parsed != null) {
                val code = parsed.second.trim()
                // Only here is the nomenclature GUID filled, from the first element of the pair.
                if (code.isNotEmpty()) return ByCode(code, parsed.first.trim())
            }
            return StepKind.tertiary  // `nom:` без распознанного кода
        }
        // Штрихкод без известного префикса — поиск по коду.
        return ByCode(s, "")
    }
}
