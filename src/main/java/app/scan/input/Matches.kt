package app.scan.input

import com.renvotro.tsd.net.SeriesDto

/** Результат поиска: список совпадений. */
data class Matches(val list: List<SeriesDto>) : MatchSet
