/*
 * Holds a counted quantity for one nomenclature, characteristic and series.
 */
package app.scan.input

data class Fact(
    val nomenclatureGuid: String,
    val characteristicGuid: String,
    val seriesGuid: String,
    val value: Double
)
