/*
 * Extracts a GUID from scanned text of the form "pack:" plus a GUID, optionally in braces;
 * parsePackId returns null unless hasPackPrefix accepts the text and the rest matches guidPattern.
 */
package app.scan.input

object PackIdParser {

    val guidPattern =
        Regex("""(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$""")

    fun parsePackId(raw: String): String? {
        val s = raw.trim()

        if (!hasPackPrefix(s)) {
            return null
        }

        // The prefix check ignores case, so cutting a fixed length also works for "PACK:"; the
        // braces are then stripped and the GUID is returned with its case kept.
        val afterPrefix = s.substring("pack:".length).trim()
        val candidate = afterPrefix
            .removePrefix("{")
            .removeSuffix("}")

        return if (guidPattern.matches(candidate)) candidate else null
    }

    fun hasPackPrefix(raw: String): Boolean {
        return raw.trim().startsWith("pack:", ignoreCase = true)
    }
}
