/*
 * Formats a cell token as its name, adding the formatted quantity in parentheses only when qty is
 * non-null.
 */
package com.renvotro.tsd

internal object PickingLineCellName : (PickingItemsActivity.PickingLine.CellTok) -> CharSequence {
    override fun invoke(c: PickingItemsActivity.PickingLine.CellTok): CharSequence =
        c.qty?.let { "${c.name} (${PickingItemsActivity.PickingLine.formatQty(it)})" } ?: c.name
}
