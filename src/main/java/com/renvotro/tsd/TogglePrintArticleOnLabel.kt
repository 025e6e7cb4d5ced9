/*
 * Menu action that flips the print_article_on_label preference and saves it with apply. It then
 * redraws section 2131231231 so the new state is shown.
 */
package com.renvotro.tsd

internal class TogglePrintArticleOnLabel(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val next = !activity.prefs.isPrintArticleOnLabel
        activity.prefs.prefs.edit().putBoolean("print_article_on_label", next).apply()
        activity.showSection(2131231231)
    }
}
