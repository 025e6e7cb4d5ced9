package com.renvotro.tsd

import android.os.Environment
import android.view.View
import java.io.File

/**
 * Long-click listener: loads the first readable, non-empty nomenclature.json found either in
 * the public Downloads folder or in Download/ two levels above the reference file.
 */
class NomenclatureImportClickListener(
    private val activity: NomenclatureReferenceActivity
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val downloads = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "nomenclature.json"
        )
        val destination = activity.referenceFile()
        // Two levels above the reference file: /a/files/ref.json gives
        // /a/Download/nomenclature.json. With no grandparent, the path is taken as relative.
        val sibling = File(destination.absoluteFile.parentFile?.parentFile, "Download/nomenclature.json")
        // Downloads is tried first; unreadable or empty files are skipped.
        val sourceFile = listOf(downloads, sibling).firstOrNull { it.canRead() && it.length() > 0L }
        if (sourceFile == null) {
            activity.showError("Download/nomenclature.json не найден")
        } else {
            activity.loadFromStream(sourceFile.inputStream())
        }
        // The long click is always consumed, even on error.
        return true
    }
}
