/*
 * Handles list item clicks for NomenclatureItemActivity: in mode 0 the tapped adapter item, if not
 * null, goes to printLabel, and any other mode forwards the click to ButtonClickListener in mode
 * 1.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.AdapterView

/**
 * Объединённый слушатель клика по элементам списков.
 * mode: 0 — список серий, иначе — создание серии.
 */
class NomenclatureItemClickListener(
    private val activity: NomenclatureItemActivity,
    private val mode: Int
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (mode) {
            0 -> {
                val item = activity.adapter.getItem(position)
                if (item != null) activity.printLabel(item)
            }
            else -> ButtonClickListener(activity, 1).onClick(view!!)
        }
    }
}
