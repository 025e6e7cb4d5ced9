/*
 * Handles the server reply to sending a pack buffer as one box. Both outcomes first clear
 * packRequestPending and re-enable the buffer dialog's positive button. A rejected reply or a
 * failure shows the message as both a state and a toast, then signals scan feedback. An accepted
 * box records its series and clears and saves the buffer. It then stores a pending label print,
 * reloads items, shows the receipt and box numbers, and prints the label.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import com.renvotro.tsd.net.ReceiptPackResponse
import com.renvotro.tsd.ui.PackBuffer
import app.prefs.BadgeCounter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils
import java.util.Locale

internal class ReceiptPackCallback(
    private val activity: ReceiptItemsActivity,
    private val buffer: PackBuffer,
) : Callback<ReceiptPackResponse> {
    override fun onResponse(
        call: Call<ReceiptPackResponse>,
        response: Response<ReceiptPackResponse>,
    ) {
        activity.packRequestPending = false
        activity.packBufferDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
        val result = response.body()
        // A reply counts as accepted only when it has a non-empty box GUID. Otherwise the message
        // is built from the error body.
        if (!response.isSuccessful || result == null || result.boxGuid.isEmpty()) {
            val msg = DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())
            activity.showErrorState(msg)
            activity.showToast(msg)
            activity.signalScanFeedback()
            return
        }
        val pendingPrint =
            ReceiptItemsActivity.PendingPackPrint(
                result.boxGuid,
                result.boxCode,
                buffer.nomenclatureName,
                result.quantityTotal,
            )
        // Remember the packed series so they are not scanned into another box
        activity.seenSeriesNames.addAll(
            buffer.entries.map {
                // Lower-casing with Locale.ROOT keeps the stored names independent of the device
                // language.
                it.seriesGuid.lowercase(Locale.ROOT)
            },
        )
        activity.packBufferDialog?.dismiss()
        activity.packBuffer = null
        activity.savePackCache()
        // The pending print is saved before printing starts. LoadItemsCallback resumes a saved
        // pending print from preferences when neither a pack request nor a label print is pending.
        activity.savePendingPackPrint(pendingPrint)
        BadgeCounter.invalidateTab(activity, 1)
        activity.loadItems()
        val message =
            activity.getString(
                2131690105,
                result.receiptNumber,
                result.boxCode,
            )
        activity.showWarningState(message)
        activity.printPackLabel(pendingPrint)
    }

    override fun onFailure(
        call: Call<ReceiptPackResponse>,
        t: Throwable,
    ) {
        activity.packRequestPending = false
        activity.packBufferDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = true
        val msg = DialogUtils.errorMessage(activity, t)
        activity.showErrorState(msg)
        activity.showToast(msg)
        activity.signalScanFeedback()
    }
}
