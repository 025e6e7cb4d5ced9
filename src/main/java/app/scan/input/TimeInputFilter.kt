/*
 * Rewrites each edit into normalized text. Typing at the end goes through filterDecimalInput.
 * Other edits apply normalizeVersion to the text before the first colon.
 */
package app.scan.input

import android.text.InputFilter
import android.text.Spanned

/**
 * Normalizes input; after a ':' at most 5 ASCII digits are kept.
 */
class TimeInputFilter : InputFilter {

    override fun filter(
    source: CharSequence,
    start: Int,
    end: Int,
    dest: Spanned,
    dstart: Int,
    dend: Int
    ): CharSequence? {
    // An empty source is a deletion, and returning null accepts it unchanged.
    if (source.isEmpty()) return null

    val prefix = dest.subSequence(0, dstart).toString()
    val suffix = dest.subSequence(dend, dest.length).toString()

    if (suffix.isEmpty()) {
        val chunk = filterDecimalInput(prefix, source, start, end)
        return if (chunk == source.subSequence(start, end).toString()) null else chunk
    }

    val result = prefix + source.subSequence(start, end) + suffix
    val second = result.indexOf(':')
    val normalized = if (second < 0) {
        normalizeVersion(result)
    } else {
        // Text after the first colon keeps only its first five digits, so ":12a345678" becomes
        // ":12345".
        val day = result.substring(second + 1)
            .filter { it in '0'..'9' }
            .take(5)
        normalizeVersion(result.substring(0, second)) + ":" + day
    }
    // Null keeps the edit as typed. If the prefix and suffix survive normalization, only the
    // middle is inserted; otherwise the edit is dropped.
    return if (normalized == result) {
        null
    } else if (normalized.length >= prefix.length + suffix.length &&
        normalized.startsWith(prefix) && normalized.endsWith(suffix)
    ) {
        normalized.substring(prefix.length, normalized.length - suffix.length)
    } else {
        ""
    }
}
}
