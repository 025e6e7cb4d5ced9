/*
 * Handles the save button of a topology dialog in one of two modes, fixed by the constructor used:
 * mode 0 saves a group and mode 1 saves a shelf cell. Each constructor packs its arguments into an
 * untyped array in its own order, and onClick casts them back by index, so the two must stay in
 * step. On click the text field is trimmed. A blank value shows a toast and leaves the dialog
 * open; otherwise a request is built and handed to one of TopologyActivity's static save methods.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.printer.PrintErrorDialog
import com.renvotro.tsd.net.SaveCellRequest
import com.renvotro.tsd.net.SaveGroupRequest
import com.renvotro.tsd.net.TopologyDto
import com.renvotro.tsd.net.TopologyGroupDto
import androidx.appcompat.app.AlertDialog as AppDialog

class SaveItemClickListener : View.OnClickListener {

    /**
     * 0 selects the group branch and 1 the shelf branch; onClick does nothing for any other value.
     */
    private val mode: Int
    private val values: Array<Any>

    // Group
    constructor(
        positionText: EditText,
        activity: TopologyActivity,
        column: TopologyGroupDto,
        dialog: AppDialog
    ) {

        mode = 0
        // Group layout is activity, text field, column, dialog, and onClick reads these indexes in
        // this order.
        values = arrayOf(activity, positionText, column, dialog)
    }

    // Shelf
    constructor(
        positionText: EditText,
        activity: TopologyActivity,
        dialog: AppDialog,
        shelf: TopologyDto
    ) {

        mode = 1
        // The shelf layout differs from the group one: here the dialog sits at index 2 and the
        // shelf at index 3.
        values = arrayOf(activity, positionText, dialog, shelf)
    }

    override fun onClick(v: View) {
        when (mode) {
            // Group
            0 -> {
                val activity = values[0] as TopologyActivity
                val positionText = values[1] as EditText
                val column = values[2] as TopologyGroupDto
                val dialog = values[3] as AppDialog

                val position = positionText.text
                    .toString()
                    .trim()

                if (position.isEmpty()) {
                    Toast.makeText(
                        activity,
                        R.string.empty_field,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                val request = SaveGroupRequest(
                    groupGuid = column.guid,
                    warehouseGuid = activity.prefs.warehouseGuid,
                    name = position
                )

                // The group is saved before the dialog closes, whereas the shelf branch dismisses
                // the dialog first.
                TopologyActivity.saveGroup(activity, request)
                dialog.dismiss()
            }

            // Shelf
            1 -> {
                val activity = values[0] as TopologyActivity
                val positionText = values[1] as EditText
                val dialog = values[2] as AppDialog
                val shelf = values[3] as TopologyDto

                // Shelf positions are cut to five characters after trimming, so " AB123456 "
                // becomes "AB123".
                val position = positionText.text
                    .toString()
                    .trim()
                    .take(5)

                if (position.isEmpty()) {
                    Toast.makeText(
                        activity,
                        R.string.empty_field,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                dialog.dismiss()

                val room = activity.room
                // A missing room or parent GUID falls back to an empty string instead of failing.
                val warehouseGuid = room?.guid ?: ""
                val columnGuid = activity.parentGuid ?: ""
                val roomName = if (shelf.useRooms) "" else (activity.roomName ?: "")
                // With useRooms set, the entered position is the barcode and the section stays
                // empty. Otherwise PrintErrorDialog.buildLabel builds the barcode from the room
                // name, the column GUID and the position. The barcode is also appended to the
                // storage string to form the cell name.
                val barcode = if (shelf.useRooms) position else PrintErrorDialog.buildLabel(roomName, columnGuid, position)

                // The size type is matched by exact name; if none matches, the request carries an
                // empty size-type GUID.
                val withoutSize = shelf.sizeTypes.find { it.name == "Без размера" }
                val withoutSizeGuid: String = withoutSize?.guid ?: ""

                val request = SaveCellRequest(
                    cellGuid = "",
                    warehouseGuid = activity.prefs.warehouseGuid,
                    roomGuid = warehouseGuid,
                    rack = position,
                    name = activity.getString(R.string.storage)+" "+barcode,
                    line = columnGuid,
                    section = roomName,
                    cellType = "Хранение",
                    sizeTypeGuid = withoutSizeGuid,
                    code = barcode,
                )
                TopologyActivity.saveCell(
                    activity,
                    request,
                    false,
                    TopologyActivity.Companion.OnAddShelfCallback
                )
            }
        }
    }
}
