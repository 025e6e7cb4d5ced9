/*
 * Matches a series by comparing its GUID to seriesCode through the activity's matchesCode; the
 * picking line argument is ignored.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SeriesDto

/** Найти указанную серию (по GUID). */
internal class SeriesGuidMatcher(
    private val activity: PickingItemsActivity,
    private val seriesCode: String
) : (PickingItemsActivity.PickingLine, SeriesDto) -> Boolean {
            override fun invoke(line: PickingItemsActivity.PickingLine, s: SeriesDto): Boolean =
                activity.matchesCode(s.seriesGuid, seriesCode)
        }
