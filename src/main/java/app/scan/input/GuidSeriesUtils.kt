package app.scan.input

import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.SeriesDto

/** Вспомогательные функции распознавания GUID-строк серии в потоке сканирования. */
object GuidSeriesUtils {

    val legacySuffixes = listOf("-cb98-", "-cb95-")

    /** Паттерн канонического UUID (8-4-4-4-12). */
    val guidPattern =
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
            .toRegex()

    /** True, если код (без пробелов по краям) — канонический UUID. */
    fun isGuid(code: String): Boolean {
        val s = code.trim()
        return guidPattern.matches(s)
    }

    /** Дополняет [match] GUID номенклатуры [uidnom] и данными из [dto]. Если `match` уже содержит `nomenclatureGuid` — возвращает как есть. */
    fun mergeSeries(match: SeriesDto, uidnom: String, dto: NomenclatureDto?): SeriesDto {
        // An existing nomenclature GUID is never overwritten, even when [dto] holds other data.
        if (!match.nomenclatureGuid.isNullOrBlank()) return match
        val u = uidnom.trim()
        // A blank [uidnom] leaves match unchanged instead of setting an empty GUID.
        if (u.isEmpty()) return match
        return match.copy(
            nomenclatureGuid = u,
            nomenclatureName = dto?.nomenclatureName?.takeIf { !it.isNullOrBlank() } ?: match.nomenclatureName,
            nomenclatureFullName = dto?.nomenclatureFullName?.takeIf { !it.isNullOrBlank() } ?: match.nomenclatureFullName,
            article = dto?.article?.takeIf { !it.isNullOrBlank() } ?: match.article
        )
    }
}
