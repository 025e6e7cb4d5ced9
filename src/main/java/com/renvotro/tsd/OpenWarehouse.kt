/*
 * Menu action that starts WarehouseActivity directly with flag 0x4000000 added to the intent,
 * without going through openActivity.
 */
package com.renvotro.tsd

import android.content.Intent

internal class OpenWarehouse(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() =
        activity.startActivity(
            Intent(activity, WarehouseActivity::class.java).addFlags(0x4000000)
        )
}
