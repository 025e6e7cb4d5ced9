/*
 * A do-nothing function object that takes no arguments and returns Unit, for use as a no-op
 * callback.
 */
package com.renvotro.tsd

    internal object SubmitTierCellsDefault : () -> Unit {
        override fun invoke() {}
    }
