/*
 * Receives the uri picked for NomenclatureReferenceActivity and passes the opened stream to
 * loadFromStream, or shows an error string resource when no stream can be opened.
 */
package com.renvotro.tsd

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

/** Результат выбора файла справочника в NomenclatureReferenceActivity. */
class ReferenceFilePickCallback(val activity: NomenclatureReferenceActivity)
    : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) {
        // A null uri, as when the picker closes without a choice, is ignored without a message.
        if (uri == null) return
        val stream = try {
            activity.contentResolver.openInputStream(uri)
        } catch (_: Exception) {
            null
        }
        if (stream != null) {
            activity.loadFromStream(stream)
        } else {
            activity.showError(activity.getString(2131690137))
        }
    }
}
