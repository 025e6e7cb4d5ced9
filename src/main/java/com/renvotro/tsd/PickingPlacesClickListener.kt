/*
 * Handles the two buttons of the places screen: action 0 opens the quantity dialog, and any other
 * action asks for confirmation before the preorder is sent. The confirmation is offered only when
 * no send is running and both a last response and an order GUID are present.
 */
package com.renvotro.tsd

import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.scan.input.styleDialog

class PickingPlacesClickListener(
    private val activity: PickingPlacesActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View) = with(activity) {
        when (action) {
            0 -> showQuantityDialog()
            else -> if (!sendingDlPreorder) {
                val response = lastResponse
                if (response != null && orderGuid.isNotEmpty()) {
                    // Confirmation dialog showing the order number
                    val builder = MaterialAlertDialogBuilder(this)
                    builder.setTitle(2131689614)
                    builder.setMessage(getString(2131689613, response.orderNumber))
                    // Confirming hands off to DialogActionClickListener with action 2. The null
                    // negative listener only dismisses the dialog.
                    builder.setPositiveButton(2131689615, DialogActionClickListener(this, 2))
                    builder.setNegativeButton(2131689499, null)
                    val dialog = builder.create()
                    dialog.show()
                    // Called after show(), once the dialog's buttons have been created.
                    styleDialog(dialog)
                }
            }
        }
    }
}
