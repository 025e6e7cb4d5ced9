/*
 * Wraps a code string as a TsdHelpers subtype, compared by code.
 */
package app.scan.input

data class FillNumber(val code: String) : TsdHelpers()
