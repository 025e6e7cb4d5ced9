package com.renvotro.tsd.scan

import android.view.View
import android.widget.AdapterView

/** Tap a line to change its quantity. */
internal class ItemClickListener(private val owner: BaseScanActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The adapter position is passed on unchanged as the line index.
        owner.showQuantityDialog(position)
    }
}
