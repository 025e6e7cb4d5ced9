/*
 * Runs when the copies dialog for a box label closes. Unless the shared flag records a confirmed
 * print, it clears the print-in-progress state and drops the saved pending box label.
 */
package com.renvotro.tsd

import kotlin.jvm.internal.Ref

internal class PackLabelCopiesDismissed(
    private val confirmed: Ref.BooleanRef,
    private val done: () -> Unit,
    private val activity: ReceiptItemsActivity
) : () -> Unit {
    override fun invoke() {
        // Печать не подтверждена — снимаем флаг и сбрасываем отложенную печать
        if (!confirmed.element) {
            done()
            activity.savePendingPackPrint(null)
        }
    }
}
