/*
 * Menu action that opens ProvisionedBasesActivity through MenuActivity.openActivity when it is
 * invoked.
 */
package com.renvotro.tsd

internal class OpenProvisionedBases(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = MenuActivity.openActivity(activity, ProvisionedBasesActivity::class.java)
}
