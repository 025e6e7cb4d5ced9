/*
 * Holds the views of the nomenclature reference screen. inflate builds the layout detached from
 * any parent and binds each view by id.
 */
package com.renvotro.tsd

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Views of activity_nomenclature_reference: search field, list, empty text and the import and sync buttons. */
class ActivityNomenclatureReferenceBinding(
    val root: LinearLayout,
    val searchField: EditText,
    val listView: ListView,
    val emptyView: TextView,
    val buttonPrimary: Button,
    val buttonSecondary: Button,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityNomenclatureReferenceBinding {
            // The root is detached and must be a LinearLayout, or the cast throws.
            val root = inflater.inflate(R.layout.activity_nomenclature_reference, null, false) as LinearLayout
            // The ids do not match the property names: editText is searchField, empty_hint is
            // emptyView, btn_select_from_list is buttonPrimary and reloadButton is
            // buttonSecondary.
            return ActivityNomenclatureReferenceBinding(
                root, root.findViewById(R.id.editText), root.findViewById(R.id.list),
                root.findViewById(R.id.empty_hint), root.findViewById(R.id.btn_select_from_list),
                root.findViewById(R.id.reloadButton),
            )
        }
    }
}
