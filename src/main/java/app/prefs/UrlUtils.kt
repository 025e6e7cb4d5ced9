package app.prefs

import java.util.Locale

object UrlUtils {

    val sharedInstance = com.google.gson.Gson()

    /**
     * Single quotes are removed everywhere, not only at the ends. Double quotes are kept.
     */
    fun stripQuotes(s: String): String = s.trim().replace("'", "")

    /** base = сегмент пути перед первым сегментом, начинающимся на "hs"; если такого нет — последний сегмент;
        если сегмент не найден — весь url без пробелов по краям */
    fun resolveBaseSegment(url: String, preferredBase: String): String {
        if (preferredBase.isNotBlank()) return preferredBase.trim()
        val after = url.trim().substringAfter("://", url.trim())
        val path = after.substringAfter('/', "").split('/').filter { it.isNotEmpty() }
        var segment = ""
        if (path.isNotEmpty()) {
            val hsIdx = path.indexOfFirst { it.startsWith("hs") }
            segment = when {
                hsIdx > 0 -> path[hsIdx - 1]
                // A path that starts with an "hs" segment has no base before it, so the result
                // falls back to the whole url.
                hsIdx == 0 -> ""
                else -> path.last()
            }
        }
        return if (segment.isEmpty()) url.trim() else segment
    }

    /**
     * Locale.ROOT keeps case folding independent of the device locale.
     */
    fun normalizeLowercase(s: String): String = s.trim().lowercase(Locale.ROOT)

    /** Самые свежие наверху, максимум 12 записей */
    fun topRecent(list: List<ProvisionedBase>): List<ProvisionedBase> =
        list.sortedByDescending { it.lastUsedMs }.take(12)

    /** Запись с непустыми url и key вытесняет записи с тем же url */
    fun upsertProvisioned(list: List<ProvisionedBase>, entry: ProvisionedBase): List<ProvisionedBase> {
        // A blank url or key leaves the list unchanged except for the 12-entry trim.
        if (entry.url.isBlank() || entry.key.isBlank()) return topRecent(list)
        val urlKey = normalizeLowercase(entry.url)
        val rest = list.filterNot { normalizeLowercase(it.url) == urlKey }  // полный вытеснитель по url
        return topRecent(rest + entry)
    }
}
