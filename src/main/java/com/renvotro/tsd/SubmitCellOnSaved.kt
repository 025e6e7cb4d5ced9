/*
 * A do-nothing function object that accepts a SaveCellResponse and ignores it.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.SaveCellResponse

    private object SubmitCellOnSaved : (SaveCellResponse) -> Unit {
        override fun invoke(it: SaveCellResponse) {}
    }
