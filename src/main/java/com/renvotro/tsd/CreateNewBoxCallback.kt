/*
 * Handles the server's answer to creating a packing box. On success it encodes the prefixed box
 * code as a QR bitmap and shows it with the plain code in a dialog, then reloads the packing list.
 * On failure it only ends loading and shows a toast.
 */
package com.renvotro.tsd

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import app.prefs.BadgeCounter
import app.scan.input.DialogUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renvotro.tsd.net.PackingListResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The new box of the chosen order. The response carries the new box code, which is shown as a QR
 * code and text.
 */
class CreateNewBoxCallback(private val activity: PackingListActivity) : Callback<PackingListResponse> {
    override fun onResponse(call: Call<PackingListResponse>, response: Response<PackingListResponse>) {
        with(activity) {
            setLoading(false)
            if (!response.isSuccessful) {
                showToast(DialogUtils.serverErrorMessage(activity, response.errorBody()?.string()))
                return
            }
            val body = response.body()!!
            // Tab 2's badge is invalidated, as CloseCurrentBoxCallback also does.
            BadgeCounter.invalidateTab(activity, 2)
            // Same "box:" prefix that processBarcode looks for in the BOXES state.
            val content = "$boxPrefix${body.boxCode}"
            // Error correction level M and a quiet zone of 2 modules around the code.
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
            // 240×240 is the requested size. Width and height are then read from the
            // matrix, not assumed.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240, hints)
            // The writer may return a matrix of a different size than the 240×240 asked for, so
            // later sizes come from w and h.
            val w = matrix.width; val h = matrix.height
            // Row-major: index i maps to x = i % w, y = i / w, matching the stride w given
            // to setPixels. With w = 240, index 481 is x = 1, y = 2.
            val pixels = IntArray(w * h) { if (matrix.get(it % w, it / w)) Color.BLACK else Color.WHITE }
            // With offset 0 and stride w, setPixels reads the array row by row into the whole w×h
            // bitmap.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
            // Inflated without a parent, since the AlertDialog hosts the view.
            val dlg = android.view.LayoutInflater.from(activity).inflate(R.layout.dialog_packing_box_created, null)
            dlg.findViewById<ImageView>(R.id.imageQr).setImageBitmap(bitmap)
            // The code is shown without the prefix, while the QR holds the prefixed form.
            dlg.findViewById<TextView>(R.id.textCode).text = body.boxCode
            // show() does not block, so the reload below runs while the dialog is still open.
            AlertDialog.Builder(activity).setTitle(R.string.packing_list_box_created).setView(dlg)
                .setPositiveButton(android.R.string.ok, DialogCloseListener(0)).show()
            // Reloaded so the new box appears in the list.
            loadPackingList()
        }
    }
    /**
     * A transport failure produces no box code, so no dialog opens.
     */
    override fun onFailure(call: Call<PackingListResponse>, error: Throwable) {
        with(activity) {
            setLoading(false); showToast(DialogUtils.errorMessage(activity, error))
        }
    }
}
