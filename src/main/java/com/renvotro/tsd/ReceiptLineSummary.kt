/*
 * Formats a receipt line as one bulleted text line with the nomenclature name, received quantity
 * and ordered quantity.
 */
package com.renvotro.tsd

internal object ReceiptLineSummary : (ReceiptItemsActivity.ReceiptLine) -> CharSequence {
    override fun invoke(l: ReceiptItemsActivity.ReceiptLine): CharSequence =
        "• ${l.dto.nomenclatureName}: принято ${ReceiptItemsActivity.ReceiptLine.formatQty(l.received)}, заказано ${ReceiptItemsActivity.ReceiptLine.formatQty(l.dto.quantity)}"
}
