/*
 * Maps a string to a sort key: kinds 0 and 2 return its trailing digits as an Int, and any other
 * kind returns the string itself.
 */
package com.renvotro.tsd

/** Функции ключа сортировки: число в конце строки (или -1) либо сама строка. */
class SortKeyMapper(private val kind: Int) : (String) -> Any {
    override operator fun invoke(s: String): Any {
        return when (kind) {
            // "A-12" gives 12, while "12A", a string with no digits, or digits too large for an
            // Int give -1, below any parsed number.
            0, 2 -> Regex("(\\d+)$").find(s)?.groupValues?.get(1)?.toIntOrNull() ?: -1
            else -> s
        }
    }

    companion object {
        @JvmField
        val trailingNumberFn = SortKeyMapper(0)
        @JvmField
        val identityFn = SortKeyMapper(1)
        @JvmField
        val trailingNumberFnAlt = SortKeyMapper(2)
        @JvmField
        val identityFnAlt = SortKeyMapper(3)
    }
}
