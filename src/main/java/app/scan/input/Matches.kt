package app.scan.input

/** Результат поиска: список совпадений. */
data class Matches(val list: List<Any>) : Strategy
