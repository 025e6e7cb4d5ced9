/*
 * A single click handler shared by several scan screens. The integer action picks which activity
 * the host is cast to and how payload is read: either as an EditText whose text is used, or as a
 * data item passed on. Actions 0 to 4 each have their own branch, and any other value falls into
 * the barcode-generation branch. Casts happen only on click, so a mismatched action, host and
 * payload fails with ClassCastException at that point.
 */
package com.renvotro.tsd

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.net.GenerateBarcodeRequest
import com.renvotro.tsd.net.ProductionTransferItemDto
import com.renvotro.tsd.scan.BaseScanActivity2
import util.StringUtils as PreferenceStringUtils
import widgets.DatePickerDialog

class ActionClickListener : View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 4 are explicit, and every other value generates a
     * barcode.
     */
    @JvmField val action: Int
    /**
     * Holds either an EditText or a data item, depending on action. It is typed Any so one class
     * serves both.
     */
    @JvmField val payload: Any
    /**
     * Each branch downcasts this base type to its concrete activity.
     */
    @JvmField val host: BaseScanActivity2

    /**
     * Requires an EditText payload, and differs from the second constructor only in argument
     * order.
     */
    constructor(action: Int, payload: EditText, host: BaseScanActivity2) {
        this.action = action
        this.payload = payload
        this.host = host
    }

    constructor(host: BaseScanActivity2, payload: Any, action: Int) {
        this.action = action
        this.host = host
        this.payload = payload
    }

    override fun onClick(v: View?) {
        // Сохраняем значения в переменные для интеллектуального приведения
        val p = payload
        val c = host

        when(action){
            0 -> {
                // NomenclatureItemActivity
                val dateInput = p as EditText
                val activity = c as NomenclatureItemActivity

                // Hides the soft keyboard before DatePickerDialog is built, so it does not stay
                // over the screen.
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(dateInput.windowToken, 0)

                // The trimmed field text is the picker's initial value, and the callback writes
                // the selected string back into the same field.
                val disposeDateStr = dateInput.text.toString().trim()

                DatePickerDialog(
                    activity,
                    disposeDateStr,
                    { selected -> dateInput.setText(selected) },
                    null,
                    null
                )
            }
            1 -> {
                // CellInventoryActivity
                val activity = c as CellInventoryActivity
                val seriesInput = p as EditText
                val manualBarcode = seriesInput.text.toString().trim()
                // Blank input after trimming never reaches resolveSeries; a message asks for a
                // series instead.
                if (manualBarcode.isNotEmpty()) {
                    val nom = PreferenceStringUtils.stripPrefix(manualBarcode, "series:")
                    // Records whether the prefix was typed, so "series:ABC" gives true and "ABC"
                    // gives false. The text after the prefix goes in nom.
                    val char = manualBarcode.startsWith("series:")
                    activity.resolveSeries(nom, char)
                } else {
                    activity.showMessage(activity.getString(R.string.cell_inventory_series_required))
                }
            }
            2 -> {
                // InventoryActivity
                val activity = c as InventoryActivity
                val seriesInput = p as EditText
                val manualBarcodeText = seriesInput.text.toString().trim()
                if (manualBarcodeText.isNotEmpty()) {
                    // The prefix is removed and the rest trimmed again, so "series: 12" becomes
                    // "12". Only this text is passed to the dialog.
                    val txt1 = manualBarcodeText.removePrefix("series:").trim()
                    val txt2 = manualBarcodeText.startsWith("series:")

                    activity.resolveSeriesInDialog(txt1)
                } else {
                    // Uses the same required-series text as branch 1, shown as a long Toast.
                    Toast.makeText(activity, activity.getString(R.string.cell_inventory_series_required), Toast.LENGTH_LONG).show()
                }
            }
            3 -> {
                // ProductionTransferActivityAdapter1
                val activity = c as ProductionTransferActivity
                // The payload is the list item itself, and the activity handles quantity entry for
                // it.
                val itm = p as ProductionTransferItemDto
                activity.showQuantityDialog(itm)
            }
            4 -> {
                // ReceiptItemsActivity
                val activity = c as ReceiptItemsActivity
                val expirationInput = p as EditText
                activity.showExpirationDatePicker(expirationInput)
            }
            else -> {
                // ReceiptItemsActivity
                val activity = c as ReceiptItemsActivity
                val line = p as ReceiptItemsActivity.ReceiptLine
                // The loading state is set before the asynchronous request.
                // GenerateBarcodeCallback gets the activity and line to handle the response.
                activity.setLoading(true)
                val service = activity.apiClient.createService()
                // The token is read from prefs under the key user_token and sent with the request.
                val token = activity.prefs.getDecryptedPref("user_token")
                service.generateBarcode(
                    token,
                    GenerateBarcodeRequest(line.dto.nomenclatureGuid, line.dto.characteristicGuid)
                ).enqueue(GenerateBarcodeCallback(activity, line))
            }
        }

    }
}
