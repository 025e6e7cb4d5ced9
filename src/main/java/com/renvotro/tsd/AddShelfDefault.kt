/*
 * A do-nothing function object that takes no arguments and returns Unit, for use as a no-op
 * callback.
 */
package com.renvotro.tsd

    private object AddShelfDefault : () -> Unit {
        override fun invoke() {}
    }
