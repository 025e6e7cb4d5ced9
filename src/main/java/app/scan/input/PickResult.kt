package app.scan.input

/** Результат выбора: индекс строки и выбранная серия. */
internal data class PickResult(val lineIndex: Int, val entry: SeriesEntry)
