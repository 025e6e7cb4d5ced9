/*
 * Menu action that, when invoked, shows the sectionPrint section of MenuActivity.
 */
package com.renvotro.tsd

class MenuShowPrinterDialog(
    private val menuActivity: MenuActivity
) : () -> Unit {
    override fun invoke() {
        menuActivity.showSection(R.id.sectionPrint)
    }
}
