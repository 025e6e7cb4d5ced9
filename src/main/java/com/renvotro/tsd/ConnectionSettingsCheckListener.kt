/*
 * Keeps the activity's selectedAreaGuids in step with one storage area's checkbox: checking adds
 * that area's guid and unchecking removes it, one listener per area.
 */
package com.renvotro.tsd

import android.widget.CompoundButton
import com.renvotro.tsd.net.StorageAreaDto

class ConnectionSettingsCheckListener(
    private val activity: ConnectionSettingsActivity,
    private val storageArea: StorageAreaDto
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            activity.selectedAreaGuids.add(storageArea.areaGuid)
        } else {
            activity.selectedAreaGuids.remove(storageArea.areaGuid)
        }
    }
}
