/*
 * Menu action that, when invoked, opens ProductionStagesActivity through
 * MenuActivity.openActivity.
 */
package com.renvotro.tsd

class MenuSectionOpenProductionStages(
    private val menuActivity: MenuActivity
) : () -> Unit {
    override fun invoke() {
        MenuActivity.openActivity(menuActivity, ProductionStagesActivity::class.java)
    }
}
