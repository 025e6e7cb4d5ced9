/*
 * Click handler for a receipt line's name. Series lines open series input. Other lines open the
 * label size dialog for a nomenclature label built from the line's GUID, name and article, and
 * NomLabelPrintCallback receives the print result.
 */
package com.renvotro.tsd

import com.renvotro.tsd.ReceiptItemsActivity.ReceiptLine
import app.printer2.LabelData
import app.printer.PrinterCompat

internal class ReceiptLineNameClick(
    private val activity: ReceiptItemsActivity
) : (ReceiptLine) -> Unit {
    override fun invoke(line: ReceiptLine) {
        // Series-tracked lines go to series input; other lines print a plain nomenclature label,
        // one copy.
        if (line.dto.series) activity.promptSeriesInput(line)
        else {
            // The characteristic is appended in brackets only when present, e.g. "Name [Red]".
            val ch = if (line.dto.characteristic.isEmpty()) "" else " [" + line.dto.characteristic + "]"
            val guid = line.dto.nomenclatureGuid
            // The full name is used when present, else the short name, and the characteristic
            // suffix follows either one.
            val name = line.dto.nomenclatureFullName.ifEmpty { line.dto.nomenclatureName } + ch
            val printArticle = activity.prefs.isPrintArticleOnLabel
            val autoPortrait = activity.prefs.isPortraitLabel
            // Portrait labels always carry the article, even with article printing off.
            val showArticle = printArticle || autoPortrait
            // An empty article is passed when it is not shown.
            val article = if (!showArticle) "" else line.dto.article
            PrinterCompat.showLabelSizeDialog(
                activity,
                LabelData(guid, name, article),
                1,
                NomLabelPrintCallback(activity)
            )
        }
    }
}
