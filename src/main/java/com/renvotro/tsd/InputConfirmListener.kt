/*
 * Handles the OK button of two input dialogs whose constructor arguments change type with the
 * mode. Mode 0 reads an output quantity for a production stage item and posts it to the server.
 * Any other mode reads a series number and an expiration date for a receipt line and hands them to
 * the activity. The Any parameters are cast per mode, so passing them in another order fails with
 * a ClassCastException only when the button is clicked.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.net.ProductionStageDto
import com.renvotro.tsd.net.ProductionStageItemDto
import com.renvotro.tsd.net.StageOutputRequest

class InputConfirmListener(
    private val input: EditText,
    private val itemOrSecondInput: Any,
    private val activityOrLine: Any,
    private val stageOrActivity: Any,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                // Output quantity for a production stage item
                val item = itemOrSecondInput as ProductionStageItemDto
                val activity = activityOrLine as ProductionStagesActivity
                val stage = stageOrActivity as ProductionStageDto
                // A comma is accepted as the decimal separator, so "2,5" parses as 2.5, while text
                // that is not a number gives null.
                val quantity = input.text.toString().replace(",", ".").toDoubleOrNull()
                // The quantity must be above zero and at most the item quantity plus a 0.0001
                // tolerance, so for an item quantity of 3, 3.00005 passes and 3.001 fails.
                if (quantity != null && !(quantity <= 0.0) && !(quantity > item.quantity + 0.0001)) {
                    // A non-empty pendingRowKey means another output post is still in flight, and
                    // the click is then ignored without any message.
                    if (activity.pendingRowKey.isEmpty()) {
                        activity.pendingRowKey = item.rowKey
                        activity.apiClient.createService().postStageOutput(
                            activity.prefs.getDecryptedPref("user_token"),
                            StageOutputRequest(stage.guid, item.rowKey, quantity)
                        ).enqueue(activity.SendOutputCallback(stage))
                    }
                } else {
                    Toast.makeText(activity, R.string.production_invalid_quantity, Toast.LENGTH_LONG).show()
                    // Invalid input shows an error and reopens the same dialog, so the user can
                    // retry.
                    activity.showOutputDialog(stage, item)
                }
            }
            else -> {
                val line = activityOrLine as ReceiptItemsActivity.ReceiptLine
                val activity = stageOrActivity as ReceiptItemsActivity
                val series = (input).text.toString().trim()
                val expirationDate = (itemOrSecondInput as EditText).text.toString().trim()
                // Required fields are checked first, and even when neither field is required, at
                // least one of series or expiration date must be filled.
                if (line.dto.seriesNumberRequired && series.isEmpty()) {
                    activity.showToast(activity.getString(R.string.series_number_required_msg))
                } else if (line.dto.seriesExpirationRequired && expirationDate.isEmpty()) {
                    activity.showToast(activity.getString(R.string.series_expiration_required_msg))
                } else if (series.isEmpty() && expirationDate.isEmpty()) {
                    activity.showToast(activity.getString(R.string.series_number_required_msg))
                } else {
                    activity.confirmSeriesEntry(line, series, expirationDate)
                }
            }
        }
    }
}
