/*
 * Checks a topology cell dialog and saves the cell when its button is clicked. onClick reads the
 * dialog's fields and fills a blank room, line or rack from the selection held on
 * TopologyActivity. It then builds the cell code and display name and passes a SaveCellRequest to
 * TopologyActivity.saveCell, with an onSaved callback that dismisses the dialog.
 */
package com.renvotro.tsd

import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.renvotro.tsd.net.SaveCellRequest
import com.renvotro.tsd.net.SizeTypeDto
import com.renvotro.tsd.net.TopologyDto
import androidx.appcompat.app.AlertDialog as AppDialog

/** Сохранение ячейки топологии по данным из полей диалога. */
class SaveCellClickListener(
    val editCell: EditText,
    val activity: TopologyActivity,
    val data: TopologyDto,
    val rooms: ArrayList<Pair<String, String>>,
    val roomSpinner: Spinner,
    val editLine: EditText,
    val editRack: AutoCompleteTextView,
    val editZone: EditText,
    val editArea: EditText,
    val editSuffix: EditText,
    val typeSpinner: Spinner,
    val typeGuids: ArrayList<String>,
    val sizeSpinner: Spinner,
    val sizeTypes: ArrayList<SizeTypeDto>,
    val editComment: EditText,
    val groupGuid: String,
    val onSaved: AppDialog,
) : android.view.View.OnClickListener {

    override fun onClick(v: android.view.View) {
        val cell = editCell.text.toString().trim()
        // A missing cell number, or an empty room list when rooms are required, stops with a toast
        // before any request is built.
        if (cell.isEmpty()) {
            Toast.makeText(activity, 2131690291, Toast.LENGTH_SHORT).show()
            return
        }
        if (data.useRooms && rooms.isEmpty()) {
            Toast.makeText(activity, 2131690306, Toast.LENGTH_LONG).show()
            return
        }
        // The spinner supplies the room only when rooms are used. Otherwise, or when that entry's
        // GUID is empty, the activity's selected room is used, and with no selection the room is
        // an empty string.
        val roomGuid = if (data.useRooms && rooms.isNotEmpty()) {
            rooms.get(roomSpinner.selectedItemPosition).second
        } else ""
        val effectiveRoomGuid = if (roomGuid.isNotEmpty()) roomGuid else activity.selectedRoom?.guid ?: ""
        // A blank line field falls back to the line selected in the activity.
        val wlGuid = if (editLine.text.isBlank() && activity.selectedLineGuid != null) activity.selectedLineGuid!!
        else editLine.text.toString().trim()
        // A blank rack field takes the selected rack's name, unless that name equals one specific
        // string resource, in which case the field text is used.
        val rack = if (editRack.text.isBlank() && activity.selectedRack != null &&
            activity.selectedRack!!.name != activity.getString(2131690295)
        ) {
            activity.selectedRack!!.name
        } else {
            editRack.text.toString().trim()
        }
        // The rack is cut to 5 characters, so "R-0012" becomes "R-001".
        val rackF = rack.take(5)
        val zone = editZone.text.toString().trim()
        val area = editArea.text.toString().trim()
        val suffix = editSuffix.text.toString().trim()
        // Zone and suffix are joined with hyphens only when present: zone "A", cell "12" and
        // suffix "b" give "A-12-b", and with no zone the result is "12-b".
        val cellCode = ((if (zone.isNotEmpty()) zone + "-" else "") + cell).let { t ->
            if (suffix.isNotEmpty()) "$t-$suffix" else t }
        val warehouseGuid = activity.prefs.warehouseGuid
        val name = activity.getString(2131690270) + " " + cellCode
        // Position 0 means no choice. Type positions shift down by one, so position 3 reads
        // typeGuids[2], while a size position reads sizeTypes at that same index.
        val type = if (typeSpinner.selectedItemPosition > 0) typeGuids[typeSpinner.selectedItemPosition - 1] else ""
        val sizeType = if (sizeSpinner.selectedItemPosition > 0) sizeTypes[sizeSpinner.selectedItemPosition].guid else ""
        val comment = editComment.text.toString().trim()
        val req = SaveCellRequest(
            "", warehouseGuid, effectiveRoomGuid, rackF, name, wlGuid,
            zone, area, suffix, type, sizeType, comment,
            groupGuid = groupGuid,
        )
        TopologyActivity.saveCell(activity, req = req, stayInDialog = false, onSaved = { onSaved.dismiss() }, ctx = 14)
    }
}
