/*
 * Matches a series whose number equals num, ignoring case; the picking line argument is ignored.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesDto

/** Найти серию с нужным номером. */
internal class SeriesNumberMatcher(private val num: String) :
            (PickingItemsActivity.PickingLine, SeriesDto) -> Boolean {
            override fun invoke(line: PickingItemsActivity.PickingLine, s: SeriesDto): Boolean = s.seriesNumber.equals(num, ignoreCase = true)
        }
