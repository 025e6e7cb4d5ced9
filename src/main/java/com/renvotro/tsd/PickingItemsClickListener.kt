/*
 * Handles clicks on the picking-lines screen, and the action number fixed at construction picks
 * the behaviour. Action 0 opens the order comment and action 1 reapplies the filter. Any other
 * value closes a finished screen or submits the picked lines. Submitting reads and changes the
 * activity's state, and blocked is set before the request is enqueued.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast
import com.renvotro.tsd.net.PickingRequest
import app.scan.input.isWithinLimits

class PickingItemsClickListener(
    private val activity: PickingItemsActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) = with(activity) {
        when (action) {
            0 -> {
                // A non-empty client order number is preferred, and when it is empty the order
                // title is shown instead.
                val displayNumber = clientOrderNumber.takeIf { it.isNotEmpty() } ?: orderTitle
                com.renvotro.tsd.OrderCommentActivity.start(
                    this, displayNumber, clientOrderComment
                )
            }
            1 -> applyFilter()
            else -> {
                if (finished) {
                    finish()
                } else {
                    // finished is already false on this branch, so the tap does nothing only when
                    // loading or blocked is set.
                    val shouldSubmit = !loading && !finished && !blocked

                    if (shouldSubmit) {
                        val groups = buildPickedGroups()
                        // The picked groups must pass isWithinLimits before anything is sent;
                        // otherwise only the incomplete-picking message appears.
                        if (!ArrayList(groups).isWithinLimits()) {
                            showMessage(getString(R.string.picking_finish_incomplete))
                        } else {
                            // Only lines with a positive picked count are sent, and a series line
                            // is dropped unless it has a series GUID. Example: lines picked 2, 0
                            // and 1, where the third is a series line with an empty seriesGuid,
                            // give one item.
                            val picked = ArrayList(
                                lines.filter { it.picked > 0 }
                                    .filter { !it.dto.series || it.seriesGuid.isNotEmpty() }
                                    .map { it.toOperationItem() }
                            )
                            if (picked.isEmpty()) {
                                Toast.makeText(
                                    this,
                                    getString(R.string.scan_empty),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // Set before the request goes out so further taps fail the
                                // shouldSubmit check while it is in flight.
                                blocked = true
                                setButtonLoading(binding.confirmButton, true)
                                binding.confirmButton.isEnabled = false

                                val request = PickingRequest(orderGuid, picked, true)
                                apiClient.createService().postPicking(
                                    prefs.getDecryptedPref("user_token"), request
                                ).enqueue(PickingItemsSubmitCallback(this))
                            }
                        }
                    }
                }
            }
        }
    }
}
