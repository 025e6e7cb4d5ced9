/*
 * Menu action that, when invoked, opens PickingOrdersActivity through MenuActivity.openActivity.
 */
package com.renvotro.tsd

class MenuSectionOpenPickingOrders(
    private val menuActivity: MenuActivity
) : () -> Unit {
    override fun invoke() {
        MenuActivity.openActivity(menuActivity, PickingOrdersActivity::class.java)
    }
}
