/*
 * Menu action that starts ConnectionSettingsActivity with a plain intent, without going through
 * MenuActivity.openActivity.
 */
package com.renvotro.tsd

import android.content.Intent

internal class OpenConnectionSettings(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() = activity.startActivity(Intent(activity, ConnectionSettingsActivity::class.java))
}
