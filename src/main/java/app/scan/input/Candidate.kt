/*
 * Holds a code split into prefix, digit text and numeric value.
 */
package app.scan.input

data class Candidate(val prefix: String, val digits: String, val value: Long)
