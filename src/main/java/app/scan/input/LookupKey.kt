package app.scan.input

/** What LookupParser makes of a scanned text: a code to look up ([ByCode]) or a [StepKind] status. */
interface LookupKey
