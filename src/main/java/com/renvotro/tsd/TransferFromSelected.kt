/*
 * Applies a chosen source warehouse to the transfer screen and reloads the saved lines once a
 * destination is also set.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.WarehouseDto

internal class TransferFromSelected(
    private val activity: TransferActivity
) : (WarehouseDto) -> Unit {

    override fun invoke(wh: WarehouseDto): Unit = with(activity) {
        fromWarehouse = wh
        binding.fromButton.text = wh.warehouseName
        if (toWarehouse != null) {
            onBothWarehousesSelected()
        }
    }
}
