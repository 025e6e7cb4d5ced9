/*
 * A do-nothing function object that takes no arguments and returns Unit, for use as a no-op
 * callback.
 */
package com.renvotro.tsd

    private object SubmitGroupDefault : () -> Unit {
        override fun invoke() {}
    }
