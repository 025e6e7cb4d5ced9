/*
 * Handles the create-places response for PickingPlacesActivity. It first clears the submitting
 * flag and re-enables the print button on every outcome. When the server returns places, it builds
 * one label per place and opens the printer list dialog, then reloads the activity's places. A
 * successful empty result and server or network errors end in toasts only.
 */
package com.renvotro.tsd

import android.widget.Toast
import com.renvotro.tsd.net.PickingPlacesResponse
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import app.printer2.ConnectionError
import app.printer2.PlaceLabelData
import app.printer2.PrintCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.DialogUtils

class PickingPlacesActivityCreatePlacesCallback(private val activity: PickingPlacesActivity) : Callback<PickingPlacesResponse> {
    override fun onFailure(call: Call<PickingPlacesResponse>, t: Throwable) {
        activity.submitting = false
        activity.binding.printButton.isEnabled = true
        val msg = DialogUtils.errorMessage(activity, t)
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<PickingPlacesResponse>, response: Response<PickingPlacesResponse>) {
        activity.submitting = false
        activity.binding.printButton.isEnabled = true
        val body = response.body()

        // The places must be non-empty to print; an empty successful result goes to the next
        // branch.
        if (response.isSuccessful && body != null && body.places.isNotEmpty()) {
            val place_cards = buildList {
                // A non-positive totalPlaces falls back to the list size, so 3 returned places
                // with totalPlaces 0 print as "of 3".
                val total = if (body.totalPlaces > 0) body.totalPlaces else body.places.size
                // An empty orderGuid in the response falls back to the order GUID the activity was
                // opened with.
                val orderRef = body.orderGuid.ifEmpty { activity.orderGuid }
                for (place in body.places) {
                    add(
                        PlaceLabelData(
                            orderGuid = orderRef,
                            orderNumber = body.orderNumber,
                            orderDate = body.orderDate,
                            partner = body.counterpartLine,
                            placeNumber = place.number,
                            totalPlaces = total
                        )
                    )
                }
            }
            PrinterCompat.showListDialog(
                context = activity,
                labels = place_cards,
                callback = object : PrintCallback {
                    override fun onSuccess() { Toast.makeText(activity, R.string.networkPrinter_all_labels_sent, Toast.LENGTH_SHORT).show() }
                    override fun onError(kind: ConnectionError, message: String) {
                        PrintErrorDialog.show(activity, kind, message)
                    }
                }
            )
            // The reload starts right after the dialog opens and does not wait for printing to
            // finish.
            activity.loadPlaces()
        } else if (response.isSuccessful && body != null) {
            Toast.makeText(activity, R.string.places_create_empty_feedback, Toast.LENGTH_SHORT).show()
        } else {
            val msg = DialogUtils.serverErrorMessage(activity, response.errorBody()?.string())
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        }
    }
}
