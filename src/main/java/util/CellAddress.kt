package util

/** Cell and rack addresses: the non-empty parts joined by "-", e.g. "A-12-03". */
object CellAddress {
    fun build(vararg parts: String): String = parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("-")
}
