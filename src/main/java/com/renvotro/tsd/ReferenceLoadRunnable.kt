/*
 * The constructor argument order selects the mode: (text, activity) gives mode 0, which parses the
 * text through loadFromStream, the same entry point used for picked files, and (activity, text)
 * gives mode 1, which ends a refresh.
 */
package com.renvotro.tsd

import android.widget.Toast
import java.io.ByteArrayInputStream

/** UI-колбэки NomenclatureReferenceActivity: загрузка справочника из текста (mode 0) и завершение загрузки (mode 1). */
class ReferenceLoadRunnable private constructor(
    val mode: Int,
    val activity: NomenclatureReferenceActivity,
    val text: String
) : Runnable {

    constructor(activity: NomenclatureReferenceActivity, text: String) : this(1, activity, text)

    constructor(text: String, activity: NomenclatureReferenceActivity) : this(0, activity, text)

    override fun run() {
        when (mode) {
            0 -> activity.loadFromStream(
                ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))
            )
            else -> {
                // Undoes the state set by ReferenceImportClickListener so another refresh can
                // start; an empty text finishes without a toast.
                activity.refreshing = false
                activity.binding.buttonSecondary.isEnabled = true
                if (text.isNotEmpty()) {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
