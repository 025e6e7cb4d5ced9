/*
 * Data class carrying one GUID string, subclassing TsdHelpers.
 */
package app.scan.input

data class ResolveSeries(
    val guid: String
) : TsdHelpers()
