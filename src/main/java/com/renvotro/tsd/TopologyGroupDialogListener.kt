package com.renvotro.tsd

import D1.r_2
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import com.renvotro.tsd.net.SaveGroupRequest
import com.renvotro.tsd.net.TopologyGroupDto
import e.d_2

/**
 * Mode 0 handles a pick from the group's action list. Any other mode is the delete confirmation
 * and sends the request.
 */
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
                // Index 0 opens a rename field prefilled with the current name. Index 1 asks to
                // confirm deletion. Other indexes do nothing.
                if (which == 0) {
                    val input = EditText(b).apply {
                        setText(c.name)
                        inputType = InputType.TYPE_CLASS_TEXT
                    }
                    val builder = r_2(b).apply {
                        h(R.string.group_edit_title)
                        (this.b as d_2).s = input
                        g(R.string.group_action_save, null)
                        e(android.R.string.cancel, null)
                    }
                    val alert = builder.i()
                    // The save handler is attached to the positive button after the dialog is
                    // built, since the builder got null. The handler receives the field, activity,
                    // group and dialog.
                    alert.c(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(SaveItemClickListener(input, b, c, alert))
                } else if (which == 1) {
                    val alert = r_2(b).apply {
                        h(R.string.group_delete_title)
                        (this.b as d_2).f = b.getString(R.string.group_delete_message, c.name)
                        // Confirming reuses this class with mode 1, which reaches the else branch.
                        g(R.string.group_action_delete, TopologyGroupDialogListener(b, c, 1))
                        e(android.R.string.cancel, null)
                    }
                    alert.i()
                }
            }
            else -> {
                val warehouseGuid = b.prefs.warehouseGuid
                b.saveGroup(SaveGroupRequest(
                    guid = c.guid,
                    warehouseGuid = warehouseGuid,
                    shouldDelete = true
                ))
            }
        }
    }
}
