/*
 * Wraps the already inflated nomenclature card view, resolving the header card and the item's
 * texts, print button, series list and hint views once.
 */
package widgets

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.renvotro.tsd.R

/** Views of nomenclature_item: header card, the item's name, code and flags, barcodes, characteristics and series. */
class NomenclatureItemBinding(
    val root: View,
    val headerCard: HeaderCard,
    val tvItemName: TextView,
    val tvItemCode: TextView,
    val tvSpec: TextView,
    val btnPrint: Button,
    val tvAllInOneHint: TextView,
    val lvSeries: ListView,
    val tvError: TextView,
    val tvBarcodes: TextView,
    val tvCharacteristics: TextView,
    val tvHint: TextView,
) {
    /** The card on top: user, role and warehouse. */
    class HeaderCard(val tvTitle: TextView, val tvSubtitle: TextView, val tvWarehouse: TextView)

    companion object {
        /**
         * Ids and field names differ: textCode feeds tvItemCode, subText tvSpec, btnPrintQty
         * btnPrint, hintText tvAllInOneHint, list lvSeries, textInlineMessage tvError,
         * primary_text tvBarcodes, secondary_text tvCharacteristics, empty_hint tvHint; all are
         * positional and follow the constructor.
         */
        fun bind(view: View) = NomenclatureItemBinding(
            view,
            HeaderCard(view.findViewById(R.id.caption), view.findViewById(R.id.role), view.findViewById(R.id.caption_center)),
            view.findViewById(R.id.tvItemName), view.findViewById(R.id.textCode), view.findViewById(R.id.subText),
            view.findViewById(R.id.btnPrintQty), view.findViewById(R.id.hintText), view.findViewById(R.id.list),
            view.findViewById(R.id.textInlineMessage), view.findViewById(R.id.primary_text),
            view.findViewById(R.id.secondary_text), view.findViewById(R.id.empty_hint),
        )
    }
}
