/*
 * Forwards a click to the MenuActivity.SectionAction given at construction by calling its onClick.
 * The section is kept at index 0 of an untyped array and cast back on each click. Mode 0 and every
 * other mode make the same call.
 */
package com.renvotro.tsd

import android.view.View

class SectionClickListener : View.OnClickListener {

    private val mode: Int
    private val values: Array<Any>

    constructor(
        section: MenuActivity.SectionAction,
        mode: Int
    ) {
        this.mode = mode
        values = arrayOf(section)
    }

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val section =
                    values[0] as MenuActivity.SectionAction

                section.onClick()
            }

            else -> {
                val section =
                    values[0] as MenuActivity.SectionAction

                section.onClick()
            }
        }
    }
}
