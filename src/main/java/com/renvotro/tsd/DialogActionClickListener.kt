/*
 * Routes a dialog button press to one of several screens, chosen by an integer variant fixed at
 * construction. The owner is stored untyped and cast back to whatever that variant expects: an
 * activity, or a plain callback that is simply invoked.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import com.renvotro.tsd.net.DlPreorderRequest
import com.renvotro.tsd.scan.BaseScanActivity2

class DialogActionClickListener private constructor(val owner: Any?, val variant: Int) : DialogInterface.OnClickListener {
    constructor(activity: BaseScanActivity2, variant: Int) : this(activity as Any?, variant)

    /**
     * A lambda owner gets variant 4, which no branch names, so it lands in the else branch and is
     * invoked.
     */
    constructor(callback: () -> Unit) : this(callback as Any?, 4)

    override fun onClick(di: DialogInterface, i: Int) {
        val target = owner
        // A variant paired with an owner of another type fails with ClassCastException at its
        // cast.
        when (variant) {
            0 -> {
                val act = target as InventoryActivity
                act.cellTransferMode = false
                act.cellDialog = null
                act.pendingLine = null
            }
            3 -> (target as ProductionTransferActivity).sendAccept()
            2 -> {
                val act = target as PickingPlacesActivity
                // The flag is set before the request is enqueued, so further taps send nothing
                // while it stays true.
                if (!act.sendingDlPreorder) {
                    act.sendingDlPreorder = true
                    val api = act.apiClient.createService()
                    val tok = act.prefs.getDecryptedPref("user_token")
                    api.postDlPreorder(tok, DlPreorderRequest(act.orderGuid)).enqueue(PickingPlacesActivitySendDlPreorderCallback(act))
                }
            }
            1 -> {
                val act = target as FeederInstallActivity
                // Dismisses explicitly and drops the activity's dialog reference before the screen
                // switches to the coil-scan hint.
                di.dismiss()
                act.dialog = null
                act.showInfoState(act.getString(R.string.feeder_hint_scan_coil))
                act.updateView()
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as () -> Unit
                callback.invoke()
            }
        }
    }
}
