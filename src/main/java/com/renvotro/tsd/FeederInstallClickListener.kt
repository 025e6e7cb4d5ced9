/*
 * Handles two buttons on the feeder install screen, picked by mode. Mode 0 opens a dialog for
 * typing a feeder code and prefills it with a next code derived from the codes in
 * activity.feeders. On OK the text goes to DialogClickListener with mode 6. Any other mode calls
 * activity.clearTransientState.
 */
package com.renvotro.tsd

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.scan.input.DialogUtils
import app.scan.input.parseCandidate as FeederCodeParser
import util.StringUtils as PreferenceStringUtils

/**
 * Обработчик кликов на экране установки кормушек. Два режима:
 *
 * • mode 0 — открывает диалог ручного ввода кода кормушки с подсказкой
 *   следующего кода. Если запрос уже выполняется или текущее состояние
 *   NO_WAREHOUSE — игнорируем.
 * • иначе — сброс сессии через [FeederInstallActivity.resetSession].
 */
class FeederInstallClickListener(
    val activity: FeederInstallActivity,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // No dialog opens while a request is running or while the state is NO_WAREHOUSE.
                if (activity.requestInFlight) return
                if (activity.state == FeederInstallActivity.State.NO_WAREHOUSE) return

                val input = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    // Input is capped at 64 characters; the suggested code below is held to the
                    // same limit.
                    filters = arrayOf(InputFilter.LengthFilter(64))
                    hint = activity.getString(2131689691)
                    // Подсказка: код с наибольшим номером, номер + 1 с тем же префиксом и шириной
                    val last = activity.feeders.map { it.feederCode }
                        .asSequence()
                        .mapNotNull(FeederCodeParser)
                        .maxByOrNull { it.value }
                    // Example: if the highest parsed code has prefix "F", digits "0099" and value
                    // 99, the number becomes "100", is padded to "0100", and the field shows
                    // "F0100". A number longer than the digits is not padded, so "999" plus one
                    // gives "1000". If no code parses, the field stays empty.
                    var nextDigits = ""
                    if (last != null) {
                        var number = (last.value + 1L).toString()
                        if (number.length < last.digits.length) {
                            number = number.padStart(last.digits.length, '0')
                        }
                        val candidate = PreferenceStringUtils.concat(StringBuilder(), last.prefix, number)
                        // A candidate over 64 characters is dropped, and the field is left empty.
                        if (candidate.length <= 64) {
                            nextDigits = candidate
                        }
                    }
                    if (nextDigits.isNotEmpty()) {
                        setText(nextDigits)
                        // The cursor is placed at the end so typing continues after the
                        // suggestion.
                        setSelection(nextDigits.length)
                    }
                }
                input.requestFocus()

                val dialog = MaterialAlertDialogBuilder(activity)
                    .setTitle(activity.getString(2131689685))
                    .setView(DialogUtils.wrapInScrollView(input))
                    .setPositiveButton(android.R.string.ok, DialogClickListener(input, activity, 6))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                // The soft keyboard is requested as soon as the dialog window appears.
                dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
                dialog.show()
                // Styling is applied after show(), once the dialog is on screen.
                DialogUtils.styleDialog(dialog)
            }
            else -> {
                activity.clearTransientState()
            }
        }
    }
}
