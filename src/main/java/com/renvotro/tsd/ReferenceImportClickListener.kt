/*
 * Mode 0 opens the file picker through importLauncher with the listed MIME types; any other mode
 * starts a reference refresh on a new thread.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.Toast

/** Кнопки NomenclatureReferenceActivity: выбор файла (mode 0) и загрузка справочника (mode 1). */
class ReferenceImportClickListener(
    val activity: NomenclatureReferenceActivity,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> activity.importLauncher.launch(
                arrayOf("application/json", "application/octet-stream", "*/*")
            )
            else -> if (!activity.refreshing) {
                activity.refreshing = true
                activity.binding.buttonSecondary.isEnabled = false
                Toast.makeText(activity, 2131690162, Toast.LENGTH_SHORT).show()
                Thread(ReferenceSyncTask(activity, 1)).start()
            }
        }
    }
}
