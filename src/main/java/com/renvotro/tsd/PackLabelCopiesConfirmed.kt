/*
 * Wraps the box-label print action for the copies dialog: confirming records the choice in the
 * shared flag, then prints the chosen number of copies.
 */
package com.renvotro.tsd

import kotlin.jvm.internal.Ref

internal class PackLabelCopiesConfirmed(
    private val confirmed: Ref.BooleanRef,
    private val doPrint: (Int) -> Unit
) : (Int) -> Unit {
    override fun invoke(qty: Int) {
        // Set before printing so the dismiss handler sees the print as confirmed.
        confirmed.element = true
        doPrint(qty)
    }
}
