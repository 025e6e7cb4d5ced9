/*
 * Handles the reply to a request for an order's places. Each place becomes one label carrying the
 * order's GUID, number, date, partner and total count. An info message reports how many labels
 * were built, and the list goes to the printer dialog, with PrintPlacesCallback receiving the
 * print result. The confirm button's loading state is cleared on every outcome.
 */
package com.renvotro.tsd

import android.widget.Button
import com.renvotro.tsd.net.PickingPlacesResponse
import app.scan.input.TsdHelpers
import app.printer.PrinterCompat
import app.printer2.PlaceLabelData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Печать этикеток мест. */
class PlacesCallback(private val activity: PickingItemsActivity) : Callback<PickingPlacesResponse> {
        override fun onResponse(call: Call<PickingPlacesResponse>, response: Response<PickingPlacesResponse>) {
            activity.setButtonLoading(activity.binding.confirmButton, false)
            val resp = response.body()
            if (response.isSuccessful && resp != null && resp.places.isNotEmpty()) {
                // A totalPlaces of zero or less falls back to the list size. Three places with
                // totalPlaces 0 are labelled out of 3, while totalPlaces 5 puts 5 on each label.
                val total = if (resp.totalPlaces > 0) resp.totalPlaces else resp.places.size
                val items = resp.places.map {
                    PlaceLabelData(
                        orderGuid = resp.orderGuid,
                        orderNumber = resp.orderNumber,
                        orderDate = resp.orderDate,
                        partner = resp.counterpartLine,
                        placeNumber = it.number,
                        totalPlaces = total
                    )
                }
                activity.showInfoState(activity.getString(2131690022, resp.places.size))
                PrinterCompat.showListDialog(activity, items, PrintPlacesCallback(activity))
            } else if (response.isSuccessful && resp != null) {
                activity.showMessage(activity.getString(R.string.picking_places_invalid))
            } else {
                activity.showErrorState(TsdHelpers.serverErrorMessage(activity, response.errorBody()?.string()))
            }
        }

        override fun onFailure(call: Call<PickingPlacesResponse>, t: Throwable) {
            activity.setButtonLoading(activity.binding.confirmButton, false)
            activity.showErrorState(TsdHelpers.errorMessage(activity, t))
        }
    }
