/*
 * Handles clicks in topology group dialogs, with mode choosing the role. Mode 0 serves the options
 * list: item 0 opens an edit dialog filled with the group name, and item 1 opens a delete
 * confirmation. That confirmation's positive button is another instance of this class in mode 1.
 * Any non-zero mode treats the click as a confirmed deletion and sends it to saveGroup.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import com.renvotro.tsd.net.SaveGroupRequest
import com.renvotro.tsd.net.TopologyGroupDto
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class TopologyGroupDialogListener(
    @JvmField val activity: TopologyActivity,
    @JvmField val group: TopologyGroupDto,
    @JvmField val mode: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val c = group
        val b = activity

        when (mode) {
            0 -> {
                // which is the tapped item's index, and any other index does nothing.
                if (which == 0) {
                    val input = EditText(b).apply {
                        setText(c.name)
                        inputType = InputType.TYPE_CLASS_TEXT
                    }
                    val builder = MaterialAlertDialogBuilder(b).apply {
                        setTitle(R.string.group_edit_title)
                        setView(input)
                        // A null listener here, with one set on the button after show(), keeps the
                        // dialog from closing automatically on save. SaveItemClickListener is
                        // given the alert.
                        setPositiveButton(R.string.group_action_save, null)
                        setNegativeButton(android.R.string.cancel, null)
                    }
                    // getButton returns the button only after show(), so this order is needed.
                    val alert = builder.show()
                    alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(SaveItemClickListener(input, b, c, alert))
                } else if (which == 1) {
                    val alert = MaterialAlertDialogBuilder(b).apply {
                        setTitle(R.string.group_delete_title)
                        setMessage(b.getString(R.string.group_delete_message, c.name))
                        setPositiveButton(R.string.group_action_delete, TopologyGroupDialogListener(b, c, 1))
                        setNegativeButton(android.R.string.cancel, null)
                    }
                    alert.show()
                }
            }
            else -> {
                // The request carries delete = true, the group guid and the warehouse guid from
                // prefs.
                val warehouseGuid = b.prefs.warehouseGuid
                b.saveGroup(SaveGroupRequest(
                    groupGuid = c.guid,
                    warehouseGuid = warehouseGuid,
                    delete = true
                ))
            }
        }
    }
}
