package com.renvotro.tsd.scan

import android.content.DialogInterface

/** Remove a line and refresh list + persist saved lines. */
internal class RemoveLineListener(private val owner: BaseScanActivity, private val position: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The position is taken when the dialog opens and must still match scannedLines when
        // confirmed.
        owner.scannedLines.removeAt(position)
        owner.refreshAdapter()
        owner.saveLines()
    }
}
