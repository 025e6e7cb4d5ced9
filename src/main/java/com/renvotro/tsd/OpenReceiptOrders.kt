/*
 * Menu action that opens ReceiptOrdersActivity through MenuActivity.openActivity when invoked.
 */
package com.renvotro.tsd

internal class OpenReceiptOrders(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = MenuActivity.openActivity(activity, ReceiptOrdersActivity::class.java)
}
