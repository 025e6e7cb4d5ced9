/*
 * Holds the three tab badge values; null means not yet known.
 */
package app.prefs

data class TabBadges(val receipt: Int?, val shipment: Int?, val warehouse: Int?)
