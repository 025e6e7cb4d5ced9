/*
 * Confirms series entry in a resorting dialog. When an expiration date is required, the server is
 * asked for a series matching that date and the nomenclature, and the response is left to a
 * callback. Otherwise the typed series name, with its "series:" prefix removed, is resolved
 * through the activity.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText
import com.renvotro.tsd.net.NomenclatureDto
import util.StringUtils as PreferenceStringUtils

internal class SeriesConfirmListener(
        private val seriesInput: EditText,
        private val expirationInput: EditText,
        private val expirationRequired: Boolean,
        private val activity: ResortingActivity,
        private val nomenclature: NomenclatureDto
) : View.OnClickListener {
    override fun onClick(view: View) {
        val series = seriesInput.text.toString().trim()
        val expiration = expirationInput.text.toString().trim()
        // The series text is ignored on this path, and only the expiration date and nomenclature
        // GUID are sent.
        if (expirationRequired) {
            if (expiration.isEmpty()) {
                activity.showToast(activity.getString(com.renvotro.tsd.R.string.series_expiration_required_msg))
                return
            }
            // The request is asynchronous, so the method returns right after enqueueing it and the
            // callback deals with the result.
            activity.setLoading(true)
            activity.apiClient.createService().getSeries(
                    activity.prefs.getDecryptedPref("user_token"),
                    expiration,
                    nomenclature.nomenclatureGuid
            ).enqueue(Callbacks.resolveOrCreateSeriesByExpirationCallback(activity, nomenclature, expiration))
            return
        }
        val name = PreferenceStringUtils.stripPrefix(series, "series:")
        // An empty name, even after the prefix is removed, shows the required-series message
        // instead of resolving.
        if (name.isNotEmpty()) {
            activity.resolveSeriesInDialog(name)
        } else {
            activity.showToast(activity.getString(com.renvotro.tsd.R.string.resorting_series_required))
        }
    }
}
