/*
 * Count source that always returns 0, whatever the current state is.
 */
package com.renvotro.tsd

object SectionActionZero : () -> Int {
    override fun invoke() = 0
}
