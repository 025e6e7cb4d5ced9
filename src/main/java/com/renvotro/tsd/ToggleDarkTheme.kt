/*
 * Menu action that flips the dark_theme preference, which reads as false when unset, and applies
 * the matching night mode app-wide.
 */
package com.renvotro.tsd

import androidx.appcompat.app.AppCompatDelegate

internal class ToggleDarkTheme(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() {
        val sp = activity.prefs.prefs
        val next = !sp.getBoolean("dark_theme", false)
        activity.prefs.prefs.edit().putBoolean("dark_theme", next).apply()
        // apply updates the in-memory preferences at once, so this read already sees the new
        // value. Unlike the other toggles, no section is redrawn here.
        AppCompatDelegate.setDefaultNightMode(
            if (activity.prefs.prefs.getBoolean("dark_theme", false))
                AppCompatDelegate.MODE_NIGHT_YES
            else
                AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
