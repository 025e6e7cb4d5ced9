/*
 * Handles button clicks for several screens through one listener whose integer action, fixed at
 * construction, picks the branch to run. Each branch casts owner to the activity type for that
 * code, so pairing a code with the wrong activity fails with a ClassCastException at click time.
 * Some branches reset screen state and re-render. One opens a series-entry dialog whose references
 * are kept on the activity until dismissal. Others validate input and start a network request or a
 * background thread, or simply navigate, and every code outside 0 to 7 falls to the series-search
 * branch.
 */
package com.renvotro.tsd

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.printer2.BackgroundTask
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ResortingRequest
import widgets.DatePickerDialog

class ButtonClickListener(private val owner: AppCompatActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val activity = owner as CellReportActivity
                // Selection and balances are cleared before renderState so the screen redraws as
                // an empty report in WAIT_CELL.
                activity.selectedCell = null
                activity.balances.clear()
                activity.state = CellReportActivity.State.WAIT_CELL
                activity.renderState()
            }
            1 -> {
                val activity = owner as NomenclatureItemActivity
                val item = activity.item
                // Only an expiration date is needed: ask for it directly
                if (item.seriesExpirationRequired && !item.seriesNumberRequired) {
                    val callback = CreateSeriesDateHandler(activity)
                    DatePickerDialog(activity, "", callback, null, null)
                    return
                }
                // Reached when a number is required or when neither value is, and the dialog shows
                // only required fields, so with neither required both fields and labels are hidden
                // and only the buttons remain.
                val v = LayoutInflater.from(activity).inflate(R.layout.dialog_series_input, null)
                val etNumber = v.findViewById<EditText>(R.id.etSeriesNumber)
                val etExp = v.findViewById<EditText>(R.id.etSeriesExpiration)
                if (!item.seriesExpirationRequired) {
                    v.findViewById<android.view.View>(R.id.etSeriesExpiration).visibility = android.view.View.GONE
                    v.findViewById<android.view.View>(R.id.tvSeriesExpirationLabel).visibility = android.view.View.GONE
                } else {
                    // Taps on the expiration field are routed to ActionClickListener with code 0.
                    etExp.setOnClickListener(ActionClickListener(activity, etExp, 0))
                }
                if (!item.seriesNumberRequired) {
                    etNumber.visibility = android.view.View.GONE
                    // The safe call lets a layout without tvSeriesNumberLabel still hide the
                    // number field without crashing.
                    v.findViewById<android.view.View>(R.id.tvSeriesNumberLabel)?.visibility = android.view.View.GONE
                }

                val dialog = MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.nom_action_create_series)
                    .setView(v)
                    .setPositiveButton(R.string.button_ok, DialogActionListener(etNumber, etExp, activity, 3))
                    .setNegativeButton(R.string.button_cancel, null)
                    .create()
                // The dialog and its fields are stored on the activity while open, and
                // DialogDismissListener code 2 clears all three only if activeDialog is still this
                // same instance.
                activity.activeDialog = dialog
                activity.editSeriesNumber = etNumber
                activity.editSeriesExpiration = etExp
                dialog.setOnDismissListener(DialogDismissListener(activity, dialog, 2))
                dialog.setOnKeyListener(ScanKeyListener(activity, 2))
                dialog.show()
            }
            2 -> {
                val activity = owner as ResortingActivity
                val fromNom = activity.fromNomenclature
                val toNom = activity.toNomenclature
                // The click is ignored silently until both source and target nomenclature are
                // chosen.
                if (fromNom == null || toNom == null) return
                // A missing series becomes "", so two sides without a series compare as the same
                // series below.
                val fromSeriesGuid = activity.fromSeries?.seriesGuid ?: ""
                val toSeriesGuid = activity.toSeries?.seriesGuid ?: ""
                val fromChar = fromNom.characteristicGuid
                val toChar = toNom.characteristicGuid
                
                // Resorting an item onto itself is refused, e.g. same nomenclature and
                // characteristic with both series absent (both "") shows the toast and sends
                // nothing.
                if (fromNom.nomenclatureGuid == toNom.nomenclatureGuid &&
                    fromChar == toChar && fromSeriesGuid == toSeriesGuid) {
                    activity.showToast(activity.getString(R.string.resorting_same_item))
                    return
                }
                
                // SUBMIT is rendered before the request is queued, and SubmitResortingCallback
                // receives the reply.
                activity.state = ResortingActivity.State.SUBMIT
                activity.updateView()
                
                val warehouse = activity.prefs.warehouseGuid
                val cell = activity.cell?.cellGuid ?: ""
                val request = ResortingRequest(
                    warehouseGuid = warehouse,
                    cellGuid = cell,
                    fromNomenclatureGuid = fromNom.nomenclatureGuid,
                    fromCharacteristicGuid = fromChar,
                    fromSeriesGuid = fromSeriesGuid,
                    fromSeriesNumber = activity.fromSeries?.seriesNumber ?: "",
                    fromSeriesExpiration = activity.fromSeries?.seriesExpiration ?: "",
                    toNomenclatureGuid = toNom.nomenclatureGuid,
                    toCharacteristicGuid = toChar,
                    toSeriesGuid = toSeriesGuid,
                    toSeriesNumber = activity.toSeries?.seriesNumber ?: "",
                    toSeriesExpiration = activity.toSeries?.seriesExpiration ?: "",
                    quantity = activity.enteredQuantity
                )
                // The token is read from decrypted preferences under user_token at send time; a
                // missing cell or series is sent as "".
                activity.apiClient.createService()
                    .postResorting(activity.prefs.getDecryptedPref("user_token"), request)
                    .enqueue(SubmitResortingCallback(activity))
            }
            3 -> {
                val activity = owner as StockReportActivity
                activity.kind = null
                activity.loadWarehouse()
            }
            4 -> {
                val activity = owner as FeedbackActivity
                activity.startActivity(Intent(activity, FeedbackCreateActivity::class.java))
            }
            5 -> {
                val activity = owner as FeedbackCreateActivity
                // Repeat taps return here because submitting is set as soon as a valid form is
                // sent.
                if (activity.submitting) return
                val b = activity.binding
                val title = b.textInput.text?.toString()?.trim().orEmpty()
                val phoneDigits = FeedbackCreateActivity.digitsOf(b.phoneInput.text?.toString().orEmpty())
                val email = b.emailInput.text?.toString()?.trim().orEmpty()
                // Any checked id other than typeImprovement, including none, is sent as "bug".
                val type = if (b.typeGroup.checkedButtonId == R.id.typeImprovement) "improvement" else "bug"

                // All three fields are checked without stopping at the first error, so every
                // invalid field shows its message at once and valid ones lose stale errors.
                var valid = true
                if (title.isEmpty()) {
                    b.textLayout.error = activity.getString(R.string.feedback_error_required)
                    valid = false
                } else b.textLayout.error = null

                // Phone is optional, but any digits from digitsOf must number exactly 10, so 9 or
                // 11 fail.
                if (phoneDigits.isNotEmpty() && phoneDigits.length != 10) {
                    b.phoneLayout.error = activity.getString(R.string.feedback_error_phone)
                    valid = false
                } else b.phoneLayout.error = null

                // Email is optional; Regex.matches requires the whole string to fit EMAIL_PATTERN.
                if (email.isNotEmpty() && !FeedbackCreateActivity.EMAIL_PATTERN.matches(email)) {
                    b.emailLayout.error = activity.getString(R.string.feedback_error_email)
                    valid = false
                } else b.emailLayout.error = null

                if (valid) {
                    // Ten digits get the +7 prefix, e.g. 9991234567 becomes +79991234567, while an
                    // empty phone stays "".
                    val phone = if (phoneDigits.isEmpty()) "" else "+7$phoneDigits"
                    activity.submitting = true
                    b.submitButton.isEnabled = false
                    activity.setButtonLoading(b.submitButton, true)
                    // Flag, disabled button and loader are set before the thread starts, so no
                    // second BackgroundTask (code 1) can be launched.
                    Thread(BackgroundTask(activity, type, title, phone, email, 1)).start()
                }
            }
            6 -> {
                val activity = owner as LoginActivity
                activity.startActivity(Intent(activity, ConnectionSettingsActivity::class.java))
            }
            7 -> {
                val activity = owner as OrderCommentActivity
                activity.finish()
            }
            else -> {
                val activity = owner as SeriesSearchActivity
                activity.onSearchSubmitted()
            }
        }
    }
}
