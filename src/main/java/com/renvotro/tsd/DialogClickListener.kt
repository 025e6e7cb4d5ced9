/*
 * Routes a dialog button click by an integer mode fixed at construction, casting target and extras
 * to the types that mode expects. Some modes only call back into a screen to print, remove a line
 * or submit. Others read and validate text from an EditText passed as target, then either show a
 * message or queue an API call whose callback receives the screen.
 */
package com.renvotro.tsd

import util.StringUtils as PreferenceStringUtils
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.net.FeederAddRequest
import com.renvotro.tsd.net.FeederInstallRequest

/**
 * Dialog button handler shared by several screens: `mode` picks the action,
 * `target` and `extras` carry what it works on.
 */
class DialogClickListener(
    private val target: Any,
    private val extras: Any,
    private val mode: Int
) : DialogInterface.OnClickListener {

    /**
     * The mode is fixed to MODE_GENERIC, so a click hands extras[which] to the function, which
     * suits list dialogs where which is the picked row.
     */
    constructor(target: (Any?) -> Unit, extras: List<Any?>) : this(target, extras, MODE_GENERIC)

    /**
     * Every branch casts target and extras without checking, so a mode paired with the wrong
     * argument types throws ClassCastException on click; which is read only by the generic branch.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            MODE_PRINT_AND_NEXT -> {
                (target as PackAggregationActivity).printPackLabel(extras as PackAggregationActivity.PendingPrint)
            }

            MODE_RECEIPT_PRINT_AND_NEXT -> {
                (target as ReceiptItemsActivity).printPackLabel(extras as ReceiptItemsActivity.PendingPackPrint)
            }

            MODE_SERIES_COMMAND -> {
                // The text is trimmed before the empty check, so input of only spaces shows the
                // series-required message.
                val command = (target as EditText).text.toString().trim()
                val activity = extras as CellInventoryActivity
                if (command.isNotEmpty()) {
                    // The second argument is true only when the raw command starts with the exact,
                    // case-sensitive text series:, so series:ABC gives true and Series:ABC gives
                    // false.
                    activity.resolveSeries(
                        PreferenceStringUtils.stripPrefix(command, "series:"),
                        command.startsWith("series:", ignoreCase = false)
                    )
                } else {
                    activity.showMessage(activity.getString(R.string.cell_inventory_series_required))
                }
            }

            MODE_REMOVE_COUNTED_LINE -> {
                val activity = target as CellInventoryActivity
                // This removes the first line equal to extras and then redraws; if nothing
                // matches, the list is unchanged but still refreshed.
                activity.countedLines.remove(extras as CellInventoryActivity.CountedLine)
                activity.refreshList()
            }

            MODE_REMOVE_TRANSFER_LINE -> {
                val activity = target as CellTransferActivity
                activity.selectedLines.remove(extras as CellTransferActivity.SelectedLine)
                activity.refreshAdapter()
            }

            MODE_FEEDER_INSTALL_CONFIRMED -> {
                val activity = target as FeederInstallActivity
                val seriesGuid = extras as String
                // Without a warehouse GUID or a feeder code no request is sent, and the screen
                // reloads its warehouse state instead.
                if (activity.prefs.warehouseGuid.isEmpty() || activity.feederCode.isEmpty()) {
                    activity.refreshWarehouseState()
                } else {
                    // The flag is set before the call is queued, and the reply goes to
                    // FeederInstallSendInstall together with the activity.
                    activity.requestInFlight = true
                    val api = activity.apiClient.createService()
                    api.postFeederInstall(
                        activity.prefs.getDecryptedPref("user_token"),
                        FeederInstallRequest(
                            activity.prefs.warehouseGuid,
                            activity.feederCode,
                            seriesGuid
                        )
                    ).enqueue(FeederInstallSendInstall(activity))
                }
            }

            MODE_FEEDER_ADD_CONFIRMED -> {
                val barcode = (target as EditText).text.toString().trim()
                val activity = extras as FeederInstallActivity
                // The checks run in order: empty input gives a toast, a missing warehouse falls
                // back to activity.loadFeeder, and otherwise the feeder is registered on the
                // server.
                if (barcode.isEmpty()) {
                    Toast.makeText(activity, R.string.feeder_install_manual_empty, Toast.LENGTH_SHORT).show()
                } else if (activity.prefs.warehouseGuid.isEmpty()) {
                    activity.loadFeeder(barcode)
                } else {
                    val api = activity.apiClient.createService()
                    val request = FeederAddRequest(activity.prefs.warehouseGuid, barcode)
                    api.postFeederAdd(activity.prefs.getDecryptedPref("user_token"), request)
                        .enqueue(RegisterAndSelectFeederCallback(activity, barcode))
                }
            }

            MODE_PRINT_QUANTITY -> {
                val quantityText = (target as EditText).text.toString().trim()
                val activity = extras as PickingItemsActivity
                // Non-numeric text becomes 0 and the accepted range is 1..999, so 12 prints 12
                // places, while 0, 1000 or abc show the error and reopen the same dialog.
                val quantity = quantityText.toIntOrNull() ?: 0
                if (1 <= quantity && quantity < 1000) {
                    activity.createPlacesAndPrint(quantity)
                } else {
                    activity.showMessage(activity.getString(R.string.picking_places_invalid))
                    activity.showQuantityDialog()
                }
            }

            MODE_RECEIPT_POST -> {
                (target as ReceiptItemsActivity).submitReceipt(extras as ArrayList<Any?>)
            }

            else -> {
                // which must be a valid index into extras; negative button codes such as
                // BUTTON_POSITIVE would throw here.
                val callback = target as (Any?) -> Unit
                val list = extras as List<Any?>
                callback.invoke(list[which])
            }
        }
    }

    companion object {
        /** PackAggregationActivity: run the pending print. */
        const val MODE_PRINT_AND_NEXT = 0

        /** ReceiptItemsActivity: run the pending pack print. */
        const val MODE_RECEIPT_PRINT_AND_NEXT = 1

        /** CellInventoryActivity: resolve the series typed into the dialog. */
        const val MODE_SERIES_COMMAND = 2

        /** CellInventoryActivity: remove a counted line. */
        const val MODE_REMOVE_COUNTED_LINE = 3

        /** CellTransferActivity: remove a selected line. */
        const val MODE_REMOVE_TRANSFER_LINE = 4

        /** FeederInstallActivity: send the install for the given series. */
        const val MODE_FEEDER_INSTALL_CONFIRMED = 5

        /** FeederInstallActivity: register the feeder typed into the dialog and select it. */
        const val MODE_FEEDER_ADD_CONFIRMED = 6

        /** PickingItemsActivity: place count dialog. */
        const val MODE_PRINT_QUANTITY = 7

        /** ReceiptItemsActivity: submit the given list. */
        const val MODE_RECEIPT_POST = 8

        /** Invokes the callback with the item picked from the list. */
        const val MODE_GENERIC = 9
    }
}
