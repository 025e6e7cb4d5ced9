/*
 * Handles long presses on list rows for two screens, picked by mode. Mode 0 treats the host as
 * TopologyActivity and shows a move up/down menu for the pressed row's group. Any other mode
 * treats the host as ReceiptItemsActivity and opens a dialog with an editable barcode for the
 * pressed receipt line. Both return false when the row has nothing to act on, and true once a
 * dialog is shown.
 */
package com.renvotro.tsd

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.scan.BaseScanActivity2

/**
 * The host must be the activity that matches mode, or the cast in the branch throws
 * ClassCastException.
 */
class ItemLongClickListener internal constructor(
    private val host: BaseScanActivity2,
    private val mode: Int
) : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        return when (mode) {
            0 -> {
                val activity = host as TopologyActivity
                val li = activity.listItems.getOrNull(position)
                // Returns false when editing is not allowed, when the position is past the list,
                // or when the row has no group.
                if (!activity.canEdit() || li?.group == null) return false
                val group = li.group!!
                val actions = arrayOf<CharSequence>(
                    activity.getString(R.string.reorder_topology_up),
                    activity.getString(R.string.reorder_topology_down)
                )
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(group.name)
                builder.setItems(actions, TopologyGroupDialogListener(activity, group, 0))
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
                true
            }
            else -> {
                val activity = host as ReceiptItemsActivity
                val adapter = activity.adapter
                // List positions count header views, so the header count is subtracted. With one
                // header, position 3 maps to items[2], and the header itself maps to -1, which
                // gives null and returns false.
                val line = adapter.items.getOrNull(position - activity.binding.listView.headerViewsCount)
                    ?: return false
                val db = LayoutInflater.from(activity).inflate(R.layout.edittext, null)
                val ed = db.findViewById<EditText>(R.id.editText)
                val qty = db.findViewById<Button>(R.id.qtyBtn)
                ed.inputType = InputType.TYPE_CLASS_TEXT
                ed.setText(line.barcode)
                ed.setSelection(ed.text.length)
                // The soft keyboard is kept off for this field, and the window below also starts
                // with it hidden.
                ed.showSoftInputOnFocus = false
                ed.requestFocus()
                // The activity gets the pack-scan flag and this field before the dialog exists.
                // ReceiptDismissListener and ReceiptItemsKeyListener get the activity as well.
                activity.packScanMode = true
                activity.barcodeInput = ed
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(line.dto.nomenclatureName)
                builder.setView(db)
                builder.setPositiveButton(android.R.string.ok, ReceiptItemsDialogClickListener2(ed, activity, line, 1))
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.setOnDismissListener(ReceiptDismissListener(activity, 1))
                val dialog = builder.create()
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                qty.setOnClickListener(ActionClickListener(activity, line, 5))
                dialog.setOnKeyListener(ReceiptItemsKeyListener(activity, 1))
                dialog.show()
                // The created dialog is stored on the activity only after show().
                activity.packDialog = dialog
                true
            }
        }
    }

}
