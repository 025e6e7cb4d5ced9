package app.scan.input

// Пример ШК: "МР-023/001" -> prefix="МР-023/", digits="001"
val candidatePattern = Regex("^(.*?)(\\d+)$")

/** Splits a code into its prefix and trailing digits, or null if it does not end in digits. */
val parseCandidate: (String) -> Candidate? = { code ->
    candidatePattern.matchEntire(code)?.let { match ->
        val prefix = match.groupValues[1]
        // The lazy prefix leaves the whole trailing digit run here.
        val digits = match.groupValues[2]
        // A run too long for a Long gives null.
        digits.toLongOrNull()?.let { value -> Candidate(prefix, digits, value) }
    }
}
