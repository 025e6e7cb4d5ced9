/*
 * A click listener that picks one of two actions by kind. Kind 0 calls showOutputDialog on a
 * production stages screen. Any other kind checks the section name typed in a topology dialog and
 * saves it as a new cell. The untyped view, target and data are cast to whatever each kind
 * expects, so passing the wrong objects makes onClick throw ClassCastException.
 */
package com.renvotro.tsd

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.renvotro.tsd.net.ProductionStageDto
import com.renvotro.tsd.net.ProductionStageItemDto
import com.renvotro.tsd.net.SaveCellRequest

/**
 * The meaning of view, target and data depends on kind. For kind 0 they are
 * ProductionStagesActivity, ProductionStageDto and ProductionStageItemDto. For any other kind they
 * are the name EditText, the TopologyActivity and the AlertDialog that holds it.
 */
class ActionClickListener2(
        val view: KeyEvent.Callback,
        val target: Any,
        val data: Any,
        val kind: Int
) : View.OnClickListener {

    override fun onClick(clicked: View) {
        when (kind) {
            0 -> {
                (view as ProductionStagesActivity).showOutputDialog(
                        target as ProductionStageDto,
                        data as ProductionStageItemDto)
            }
            else -> {
                val w = view as EditText
                val activity = target as TopologyActivity
                // Trimming makes a name of only spaces count as empty, which shows the toast and
                // leaves the dialog open.
                val v = w.text.toString().trim()
                if (v.isEmpty()) {
                    Toast.makeText(activity, R.string.err_topology_name_required, Toast.LENGTH_SHORT).show()
                } else {
                    val dialog = data as AlertDialog
                    // The dialog is dismissed only once a non-empty name has been read.
                    dialog.dismiss()
                    val wh = activity.prefs.warehouseGuid
                    // The trimmed name v fills several request fields and is also appended to the
                    // room label after a space, so "A1" gives "<topo_room_label> A1". The type
                    // field is the literal "Хранение". The request is sent with added = false and
                    // TopologyAddSectionCallback.
                    activity.saveSection(
                            SaveCellRequest(
                                    "", wh, "", "", activity.getString(R.string.topo_room_label) + " " + v, "", v, "", "",
                                    "Хранение", "", "", v, null, null, ""
                            ), added = false, callback = TopologyAddSectionCallback)
                }
            }
        }
    }
}
