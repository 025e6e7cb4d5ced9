/*
 * Handles two buttons of ProductionTransferActivity, chosen by kind. Kind 0 confirms acceptance of
 * the transfer, and any other kind only applies the list filter again. Before accepting, the sum
 * of expected quantities is compared with the sum of accepted quantities. When they match,
 * sendAccept runs at once. When they differ, a summary line per item is shown and sending is left
 * to the dialog's confirm button.
 */
package com.renvotro.tsd

import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.scan.input.TsdHelpers

class TransferClickListener(
        val activity: ProductionTransferActivity,
        val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val activity = activity
                // Taps are ignored while a send is in progress or when there are no items.
                if (activity.sending || activity.items.isEmpty()) {
                    return
                }
                val expected = activity.items.map { it.quantity }
                val accepted = activity.items.map { activity.getAcceptedQuantity(it) }
                val sumExpected = expected.sum()
                val sumAccepted = accepted.sum()
                // Both lists are mapped from the same items, and their sums are compared with a
                // tolerance of 0.001. An expected total of 10 against an accepted total of 10.0005
                // counts as a match.
                val hasDiscrepancy = expected.size != accepted.size || kotlin.math.abs(sumExpected - sumAccepted) > 0.001
                if (!hasDiscrepancy) {
                    activity.sendAccept()
                } else {
                    // Each summary line reads "• label: accepted / expected", with accepted[i]
                    // paired with the item at the same index.
                    val lines = activity.items.mapIndexed { i, item ->
                        val accepted = accepted[i]
                        val l = TsdHelpers.buildItemLabel(item.nomenclatureName, item.characteristic,
                                item.seriesNumber, item.seriesExpiration)
                        "• $l: ${TsdHelpers.formatNumber(accepted)} / ${TsdHelpers.formatNumber(item.quantity)}"
                    }.joinToString("\n")
                    val remark = lines
                    // The dialog cannot be cancelled. Its confirm button passes on to
                    // DialogActionClickListener with kind 3, and cancel only closes it.
                    MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.err_sync_qty_mismatch_title)
                            .setMessage(remark)
                            .setCancelable(false)
                            .setPositiveButton(R.string.err_sync_qty_mismatch_confirm, DialogActionClickListener(activity, 3))
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                }
            }
            else -> {
                activity.applyFilter()
            }
        }
    }
}
