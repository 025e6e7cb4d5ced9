/*
 * Handles the server's answer to turning the standalone pack buffer into a box. aggregating is
 * cleared on every outcome. Success clears and persists the empty buffer, refreshes the screen,
 * stores a PendingPrint and starts the label print. Every other outcome keeps the buffer and shows
 * the reason as status and toast.
 */
package com.renvotro.tsd

import android.widget.Toast
import app.scan.input.DialogUtils
import app.scan.input.StandalonePacks
import com.renvotro.tsd.PackAggregationActivity.PendingPrint
import com.renvotro.tsd.net.PackAggregateResponse
import com.renvotro.tsd.ui.StandalonePackBuffer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The pack made from the buffer that was sent ([current]): clears it and prints the pack label. */
class FinishAggregationCallback(
    private val activity: PackAggregationActivity,
    private val current: StandalonePackBuffer,
) : Callback<PackAggregateResponse> {
    /**
     * Transport failures use the generic network string, not the exception text.
     */
    override fun onFailure(call: Call<PackAggregateResponse>, t: Throwable) {
        with(activity) {
            aggregating = false
            // The same text goes to both the status line and the toast.
            val msg = getString(R.string.err_network)
            showStatus(msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResponse(call: Call<PackAggregateResponse>, resp: Response<PackAggregateResponse>) {
        with(activity) {
            aggregating = false
            val body = resp.body()
            // The buffer is cleared only when the server returns a box guid. On any other
            // outcome the entries are kept for another attempt.
            if (resp.isSuccessful && body != null && body.boxGuid.isNotEmpty()) {
                // The fallbacks use the buffer that was sent, not whatever the buffer
                // holds now.
                val snapshot = current
                // Set to null, then saved, so the persisted buffer is cleared as well; refreshUi
                // then shows it empty.
                buffer = null
                saveBuffer()
                refreshUi()
                // Server values win. A blank name falls back to the snapshot's name, and a
                // quantityTotal of 0 or less falls back to StandalonePacks.totalQuantity of the
                // snapshot; 12 is used as it is.
                val print = PendingPrint(
                    boxGuid = body.boxGuid,
                    boxCode = body.boxCode,
                    nomenclatureName = body.nomenclatureName.ifEmpty { snapshot.nomenclatureName },
                    quantityTotal = if (body.quantityTotal > 0) body.quantityTotal else StandalonePacks.totalQuantity(snapshot),
                )
                // The pending print is stored before printing starts. If the activity is
                // recreated mid-print, onResume picks it up and offers the label again.
                savePendingPrint(activity, print)
                printPackLabel(print)
                // Returning here skips the error reporting below.
                return
            }

            // Here 404 is reported as aggregation being unsupported, unlike the lookup
            // 404, which means the series was not found.
            val msg = if (resp.code() == 404) {
                getString(R.string.pack_agg_unsupported)
            } else {
                // This also covers a 2xx without a box guid; its errorBody is null.
                DialogUtils.serverErrorMessage(activity, resp.errorBody()?.string())
            }
            showStatus(msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
