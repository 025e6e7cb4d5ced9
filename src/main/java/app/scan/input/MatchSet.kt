package app.scan.input

/** What a series search response holds: the [Matches] or [StepKind.primary] for an unreadable body. */
interface MatchSet
