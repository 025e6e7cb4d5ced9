/*
 * Callback that takes the entered string and passes it to confirmSeriesQuantity, together with the
 * line, series label, quantity and dialog captured at construction.
 */
package com.renvotro.tsd

import android.content.DialogInterface

internal class QuantityResolvedCallback(
    private val activity: ReceiptItemsActivity,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val seriesLabel: String,
    private val qty: Double,
    val dialog: DialogInterface,
) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        activity.confirmSeriesQuantity(line, seriesLabel, qty, value, dialog)
    }
}
