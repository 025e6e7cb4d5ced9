/*
 * Handles the cell-transfer screen's buttons: code 0 is a single action button whose effect
 * depends on the activity's state, either moving on to WAIT_TARGET_CELL or submitting the
 * transfer, and any other code returns to the menu. The state is compared by enum ordinal, so
 * reordering CellTransferActivity.State changes which branch runs.
 */
package com.renvotro.tsd

import android.content.Intent
import android.view.View
import com.renvotro.tsd.net.CellTransferRequest

class CellTransferClickListener(private val activity: CellTransferActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                when (activity.state.ordinal) {
                    1 -> {
                        // Quantities at or below 1e-6 count as zero, e.g. 0.0000001 alone does not
                        // allow moving on.
                        val hasQuantity = activity.selectedLines.any { it.quantity > 1e-6 }
                        if (hasQuantity) {
                            activity.state = CellTransferActivity.State.WAIT_TARGET_CELL
                            activity.render()
                        } else {
                            activity.showMessage(activity.getString(R.string.cell_transfer_empty_selection))
                        }
                    }
                    3 -> {
                        // A transfer already in flight blocks further taps.
                        if (activity.loading) return
                        
                        val sourceCell = activity.selectedCell ?: return
                        val targetCell = activity.targetCell ?: return
                        
                        val items = activity.selectedLines
                            .map { it.toOperationItem() }
                        
                        // Every selected line is sent, zero quantities included, and only an empty
                        // list stops here.
                        if (items.isEmpty()) return
                        
                        // The loader is shown before enqueueing, and CellTransferSubmitCallback
                        // receives the outcome.
                        activity.setButtonLoading(activity.binding.btnAction, true)
                        val request = CellTransferRequest(
                            warehouseGuid = activity.prefs.warehouseGuid,
                            fromCellGuid = sourceCell.cellGuid,
                            toCellGuid = targetCell.cellGuid,
                            items = items
                        )
                        activity.apiClient.createService()
                            .postCellTransfer(
                                activity.prefs.getDecryptedPref("user_token"),
                                request
                            )
                            .enqueue(CellTransferSubmitCallback(activity))
                    }
                    else -> {}
                }
            }
            else -> {
                // CLEAR_TOP brings an existing MenuActivity forward and drops activities above it;
                // the section extra is passed as-is before this screen finishes.
                activity.startActivity(
                    Intent(activity, MenuActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("section", 2131231227)
                )
                activity.finish()
            }
        }
    }
}
