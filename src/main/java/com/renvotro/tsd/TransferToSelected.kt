/*
 * Applies a chosen destination warehouse to the transfer screen and reloads the saved lines once a
 * source is also set.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.WarehouseDto

internal class TransferToSelected(
    private val activity: TransferActivity
) : (WarehouseDto) -> Unit {

    override fun invoke(wh: WarehouseDto): Unit = with(activity) {
        toWarehouse = wh
        binding.toButton.text = wh.warehouseName
        if (fromWarehouse != null) {
            onBothWarehousesSelected()
        }
    }
}
