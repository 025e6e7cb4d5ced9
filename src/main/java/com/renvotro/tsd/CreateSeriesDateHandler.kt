/*
 * Passes a received date to createSeries as its expiration, with an empty series number.
 */
package com.renvotro.tsd

internal class CreateSeriesDateHandler(private val activity: NomenclatureItemActivity) : (String) -> Unit {
    override fun invoke(date: String) {
        activity.createSeries("", date)
    }
}
