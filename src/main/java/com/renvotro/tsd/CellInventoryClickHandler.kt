/*
 * Handles clicks for two buttons of the cell inventory screen, selected by `kind`. Kind 0 works
 * only in the COUNT state: it sends the counted lines for the current cell, marks the confirm
 * button as loading, and leaves the reply to SubmitCallback. Any other kind returns to
 * MenuActivity, clearing activities above it, and then closes this screen.
 */
package com.renvotro.tsd

import android.content.Intent
import android.view.View
import com.renvotro.tsd.net.CellInventoryRequest

class CellInventoryClickHandler(
    val activity: CellInventoryActivity,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> when (activity.state) {
                CellInventoryActivity.State.COUNT -> {
                    val lines = activity.countedLines
                    if (lines.isEmpty()) {
                        activity.showToast(activity.getString(R.string.cell_inventory_empty_selection))
                        return
                    }
                    // The busy check comes after the empty check, so an empty count still shows
                    // its toast even while a request is running.
                    if (activity.busy) return
                    val cell = activity.cell ?: return
                    val items = lines.map { it.toOperationItem() }
                    if (items.isEmpty()) return
                    val b2 = activity.binding
                    // The loading state is set before the call is queued, so the button already
                    // shows progress when the callback resets it.
                    activity.setButtonLoading(b2.confirmButton, true)
                    val ws = activity.prefs.warehouseGuid
                    val request = CellInventoryRequest(ws, cell.cellGuid, items)
                    activity.apiClient.createService().postCellInventory(
                        activity.prefs.getDecryptedPref("user_token"), request
                    ).enqueue(SubmitCallback(activity))
                }
                else -> {}
            }
            else -> {
                // Back to the main menu, opening its inventory section
                activity.startActivity(
                    Intent(activity, MenuActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("section", 2131231234)
                )
                // Finishing here keeps this screen off the back stack under the menu.
                activity.finish()
            }
        }
    }
}
