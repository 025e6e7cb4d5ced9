/*
 * Menu action that opens AssemblyOrdersActivity through MenuActivity.openActivity when invoked.
 */
package com.renvotro.tsd

internal class OpenAssemblyOrders(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = MenuActivity.openActivity(activity, AssemblyOrdersActivity::class.java)
}
