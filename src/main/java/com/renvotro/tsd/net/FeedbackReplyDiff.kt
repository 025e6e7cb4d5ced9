package com.renvotro.tsd.net

/**
 * Detects a new manager reply in the feedback list.
 *
 * The "answer" for an item is the pair (status, comment hash). A reply is reported for an
 * answered item when there is no seen record for it, the seen record was not answered, or
 * the seen signature differs from the current one.
 *
 * Answered case:
 *  - `new` item: answered once the comment hash is non-empty.
 *  - any other status: always answered.
 */
object FeedbackReplyDiff {

    private const val ST_NEW = "new"

    /** id -> (status, commentHash) for every item with a non-empty id. */
    fun snapshot(items: List<FeedbackItemDto>): Map<String, FeedbackSeen> =
        items.filter { it.id.isNotEmpty() }.associate { it.id to FeedbackSeen(it.status, commentHash(it.comment)) }

    fun hasReply(seen: Map<String, FeedbackSeen>, items: List<FeedbackItemDto>): Boolean {
        for (it in items) {
            val hash = commentHash(it.comment)
            val answered = if (it.status != ST_NEW) {
                true
            } else {
                // While `new`, only a non-empty comment counts as an answer.
                hash.isNotEmpty()
            }
            if (!answered) continue
            val prev = seen[it.id]
            // No seen record or signature mismatch → reply.
            if (prev == null || !prev.answered || prev.status != it.status || prev.commentHash != hash) return true
        }
        return false
    }

    fun commentHash(s: String): String = if (s.isEmpty()) "" else s.hashCode().toString(16)

    /**
     * Persists a compact, version-free blob: one line per id, `id\tstatus\thash`.
     */
    fun encode(seen: Map<String, FeedbackSeen>): String =
        seen.entries.joinToString("\n") { "${it.key}\t${it.value.status}\t${it.value.commentHash}" }

    fun decode(raw: String): Map<String, FeedbackSeen> {
        if (raw.isBlank()) return emptyMap()
        return raw.split("\n").mapNotNull { line ->
            val p = line.split("\t")
            if (p.size == 3 && p[0].isNotEmpty()) p[0] to FeedbackSeen(p[1], p[2]) else null
        }.toMap()
    }

    /**
     * Startup policy:
     * - `null` → persisted state is missing: seed it from current items and don't animate.
     * - reply detected → [ReplyAction.PENDING].
     * - nothing new detected → [ReplyAction.QUIET].
     */
    fun decide(serialized: Map<String, FeedbackSeen>?, items: List<FeedbackItemDto>): ReplyAction = when (serialized) {
        null -> ReplyAction.SEED
        else -> if (hasReply(serialized, items)) ReplyAction.PENDING else ReplyAction.QUIET
    }
}
