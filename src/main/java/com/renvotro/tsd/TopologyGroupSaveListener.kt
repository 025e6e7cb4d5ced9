/*
 * Click handler for a group name dialog in TopologyActivity: it trims the entered name and rejects
 * an empty one with a toast, keeping the dialog open; otherwise it builds a SaveGroupRequest,
 * passes it to saveGroup and dismisses the dialog.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.net.SaveGroupRequest
import com.renvotro.tsd.net.TopologyGroupDto
import androidx.appcompat.app.AlertDialog as g_2

internal class TopologyGroupSaveListener(
    private val nameInput: EditText,
    private val activity: TopologyActivity,
    private val group: TopologyGroupDto?,
    private val parentId: Int,
    private val dialog: g_2
) : View.OnClickListener {

    override fun onClick(view: View) {
        val name = nameInput.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(activity, R.string.group_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        // groupGuid is empty when no group was given; parentGuid is the last entry of groupPath,
        // or empty when the path is empty.
        TopologyActivity.saveGroup(
            activity, SaveGroupRequest(
                warehouseGuid = activity.prefs.warehouseGuid, name = name,
                groupGuid = group?.guid ?: "", parentGuid = activity.groupPath.lastOrNull()?.guid.orEmpty(), level = parentId
            )
        )
        dialog.dismiss()
    }
}
