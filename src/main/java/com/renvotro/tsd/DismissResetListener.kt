/*
 * One dismiss listener is shared by six scan screens. `kind` picks the concrete activity class
 * that `host` is cast to. If the kind does not match the host's real class, the cast throws
 * ClassCastException. Each branch lowers the screen's dialog flag, drops its dialog and input
 * references, and on some screens also clears a pending line or candidates.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import com.renvotro.tsd.scan.BaseScanActivity2

// Clears the host activity's dialog state once its dialog is dismissed
class DismissResetListener(
    val host: BaseScanActivity2,
    val kind: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface?) {
        // Kinds 0 to 4 map to fixed screens, and any other value is treated as ResortingActivity.
        when (kind) {
            0 -> { val a = host as CellInventoryActivity; a.awaitingSeries = false; a.dialog = null; a.scanInput = null; a.pendingPosition = null }
            1 -> { val a = host as CellTransferActivity; a.pickingNomenclature = false; a.activeDialog = null; a.pickerInput = null; a.pendingCandidates = emptyList() }
            2 -> { val a = host as PackingListActivity; a.seriesMode = false; a.dialog = null; a.seriesInput = null }
            3 -> { val a = host as PickingItemsActivity; a.seriesInputShown = false; a.seriesDialog = null; a.seriesInput = null; a.pendingNomenclature = null }
            4 -> { val a = host as PlacementItemsActivity; a.awaitingSeries = false; a.seriesDialog = null; a.seriesInput = null; a.pendingSeriesLine = null }
            else -> { val a = host as ResortingActivity; a.dialogOpen = false; a.seriesDialog = null; a.seriesInput = null }
        }
    }
}
