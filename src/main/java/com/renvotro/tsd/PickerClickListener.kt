/*
 * Opens the warehouse picker on click, titled for a production target or a destination warehouse
 * by productionMode, with the choice handled by WarehouseSelectListener.
 */
package com.renvotro.tsd

import android.view.View

class PickerClickListener(val activity: InventoryActivity, val productionMode: Boolean) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.picker.show(activity.getString(if (productionMode) R.string.production_target_warehouse else R.string.to_warehouse), activity.warehouses, InventoryActivity.WarehouseSelectListener(activity))
    }
}
