/*
 * Handles the confirm button of the packing quantity dialog. It parses the typed quantity and, if
 * it is positive and the activity has both an order and a box, wraps it with the product and
 * series into one OperationItem. That item is posted as a packing list, and SubmitItemCallback
 * handles the reply. Input that fails the check only shows a toast.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.PackingListRequest

class PackingQtyConfirmListener(
    private val input: EditText,
    private val activity: PackingListActivity,
    private val dto: NomenclatureDto,
    private val seriesGuid: String,
    private val seriesNumber: String,
    private val seriesExpiration: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Blank or non-numeric text parses to null.
        val qty = input.text.toString().trim().toDoubleOrNull()
        // Null, zero and negative quantities fall through to the toast branch.
        if (qty != null && !(qty <= 0.0)) {
            val order = activity.order
            val box = activity.box
            // With no order or no box, nothing is sent and no message appears.
            if (order != null && box != null) {
                val operationItem = OperationItem(
                    nomenclatureGuid = dto.nomenclatureGuid,
                    characteristicGuid = dto.characteristicGuid,
                    quantity = qty,
                    seriesGuid = seriesGuid,
                    seriesNumber = seriesNumber,
                    seriesExpiration = seriesExpiration
                )
                // Loading is turned on before the request, and SubmitItemCallback receives the
                // same quantity.
                activity.setLoading(true)
                activity.apiClient.createService().postPackingList(
                    activity.prefs.getDecryptedPref("user_token"),
                    PackingListRequest(
                        orderGuid = order.guid,
                        boxGuid = box.boxGuid,
                        items = listOf(operationItem)
                    )
                ).enqueue(SubmitItemCallback(activity, qty))
            }
        } else {
            activity.showToast(activity.getString(R.string.packing_invalid_qty))
        }
    }
}
