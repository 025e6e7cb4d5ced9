/*
 * Seen status and comment hash; answered unless status is new with empty hash.
 */
package com.renvotro.tsd.net

data class FeedbackSeen(val status: String, val commentHash: String) {
    val answered: Boolean
        get() = status != "new" || commentHash.isNotEmpty()
}
