/*
 * Runs one of two actions on a receipt line when a dialog button is pressed, chosen by the
 * constructor that built the listener: mode 0 opens pack entry for the line, and mode 1 wipes the
 * series and received data recorded on it.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import com.renvotro.tsd.ui.PackBuffer
import util.FileUtils

class ReceiptLineClickListener private constructor(
    private val mode: Int,
    private val line: ReceiptItemsActivity.ReceiptLine,
    private val activity: ReceiptItemsActivity
) : DialogInterface.OnClickListener {
    /**
     * Argument order alone picks the mode: passing the line first gives the reset, and passing the
     * activity first gives pack entry.
     */
    constructor(line: ReceiptItemsActivity.ReceiptLine, activity: ReceiptItemsActivity) : this(1, line, activity)
    constructor(activity: ReceiptItemsActivity, line: ReceiptItemsActivity.ReceiptLine) : this(0, line, activity)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                var qty = FileUtils.orDefault(ReceiptItemsActivity.remainingQty(line), 1.0)
                // The buffer is assigned before savePackCache, fetchPackReceived and
                // showPackDialog, so those calls run with it already set. The full name is used
                // unless it is empty.
                activity.packBuffer = PackBuffer(
                    activity.orderGuid,
                    activity.prefs.warehouseGuid,
                    line.dto.nomenclatureGuid,
                    if (line.dto.nomenclatureFullName.isEmpty()) line.dto.nomenclatureName else line.dto.nomenclatureFullName,
                    line.dto.characteristicGuid,
                    qty
                )
                activity.savePackCache()
                activity.fetchPackReceived()
                activity.showPackDialog()
            }
            else -> {
                // The line is emptied before refreshList, saveItemsCache and
                // syncReceivedWithServer, so each of those calls works on the cleared state.
                line.seriesNumbers.clear()
                line.seriesQtys.clear()
                line.seriesGuids.clear()
                line.expirationEntries.clear()
                line.seriesGuid = ""
                line.seriesNumber = ""
                line.seriesExpiration = ""
                line.received = 0.0
                line.barcode = ""
                activity.refreshList()
                activity.saveItemsCache()
                activity.syncReceivedWithServer()
            }
        }
    }
}
