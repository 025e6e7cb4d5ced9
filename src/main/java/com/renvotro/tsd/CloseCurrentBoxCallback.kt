/*
 * Handles the server's answer to closing a box on the packing list screen. On success it reports
 * the box number and refreshes badge tab 2. It then builds label lines from the captured box,
 * returns the activity to the box list and reloads it, and finally opens the print dialog. An HTTP
 * error or transport failure only ends loading and shows a toast.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.prefs.BadgeCounter
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import app.printer2.BoxLabelData
import app.printer2.ConnectionError
import app.printer2.LabelPart
import app.printer2.PrintCallback
import app.scan.input.DialogUtils
import com.renvotro.tsd.PackingListActivity.PackingLine
import com.renvotro.tsd.PackingListActivity.State
import com.renvotro.tsd.net.BoxDto
import com.renvotro.tsd.net.CloseBoxResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Closes the open box, returns to the box list and offers a label print of the box contents.
 */
class CloseCurrentBoxCallback(private val activity: PackingListActivity, private val boxItem: BoxDto) : Callback<CloseBoxResponse> {
    override fun onResponse(call: Call<CloseBoxResponse>, response: Response<CloseBoxResponse>) {
        with(activity) {
            setLoading(false)
            // On a non-2xx response the error body becomes the message, and state and box stay as
            // they were.
            if (!response.isSuccessful) { showToast(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())); return }
            // A missing body shows 0 as the box number instead of failing.
            showToast(getString(R.string.packing_list_box_closed, response.body()?.boxNumber ?: 0))
            // Badge tab 2 is invalidated, as CreateNewBoxCallback also does after a box change.
            BadgeCounter.invalidateTab(activity, 2)

            // Label data comes from the box as it was when opened (boxItem). The reloaded
            // packing list is not used.
            val boxCode = boxItem.boxCode

            // Each line prefers the trimmed full name and falls back to the short name when it is
            // blank. For example, "Bolt M6" with characteristic "zinc" gives "Bolt M6 [zinc] — "
            // followed by formatQty's text.
            val itemLines = boxItem.items.map { bi ->
                val name = bi.nomenclatureFullName.trim().takeIf { it.isNotEmpty() } ?: bi.nomenclatureName
                // The brackets appear only when the characteristic is non-empty.
                if (bi.characteristic.isEmpty()) "$name — ${PackingLine.formatQty(bi.quantity)}"
                else "$name [${bi.characteristic}] — ${PackingLine.formatQty(bi.quantity)}"
            }

            // Сразу возвращаемся к списку коробок
            state = State.BOXES
            // State is reset before the print dialog, so dismissing it leaves the user on
            // the box list.
            box = null
            // The reload starts before the dialog opens, so the list refreshes while the user
            // chooses whether to print.
            loadPackingList()

            val labelData = BoxLabelData(boxCode, itemLines)
            // The same labelData is passed as parts 0, 1 and 2; what each index prints is up to
            // LabelPart.
            PrinterCompat.showPrintDialog(
                activity,
                LabelPart(labelData, 0),
                LabelPart(labelData, 1),
                LabelPart(labelData, 2),
                object : PrintCallback {
                    override fun onSuccess() { Toast.makeText(activity, R.string.label_printed, Toast.LENGTH_SHORT).show() }
                    // By the time a print error appears, the box is already closed and the list
                    // shown.
                    override fun onError(kind: ConnectionError, message: String) { PrintErrorDialog.show(activity, kind, message) }
                }
            )
        }
    }
    /**
     * On a transport failure, state and box are left untouched.
     */
    override fun onFailure(call: Call<CloseBoxResponse>, error: Throwable) {
        with(activity) {
            setLoading(false); showToast(DialogUtils.errorMessage(activity, error))
        }
    }
}
