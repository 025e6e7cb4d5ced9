/*
 * Menu action that, when invoked, opens FeederInstallActivity through MenuActivity.openActivity.
 */
package com.renvotro.tsd

class MenuSectionOpenFeederInstall(
    private val menuActivity: MenuActivity
) : () -> Unit {
    override fun invoke() {
        MenuActivity.openActivity(menuActivity, FeederInstallActivity::class.java)
    }
}
