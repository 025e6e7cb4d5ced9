/*
 * Sets up process-wide state when the application starts. It applies a density adjustment to the
 * base context and caches the application context. It also sets a default printer language,
 * chooses the night mode from the stored theme flag, and initialises the feedback state with its
 * pending-change hook. It then registers a tracker for activity lifecycle events.
 */
package com.renvotro.tsd

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.renvotro.tsd.net.FeedbackState
import core.cachedContext
import app.prefs.AppPreferences
import settings.setDefault
import app.scan.input.applyDensityFix

class TsdApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        applyDensityFix(base)
    }

    override fun onCreate() {
        super.onCreate()
        // The context is filled only when empty, so an earlier value is kept.
        if (cachedContext == null) {
            cachedContext = applicationContext
        }
        val preferences = AppPreferences(this)
        preferences.printerSettings.prefs.setDefault("label_printer_bt_lang", "cpcl")

        // The flag is read once at start; dark_theme defaults to false, which gives the light
        // theme.
        AppCompatDelegate.setDefaultNightMode(
            if (preferences.prefs.getBoolean("dark_theme", false)) {
                AppCompatDelegate.MODE_NIGHT_YES
            } else {
                AppCompatDelegate.MODE_NIGHT_NO
            }
        )

        FeedbackState.init(this)
        FeedbackState.onPendingChanged = ResetCachesAction

        registerActivityLifecycleCallbacks(ForegroundTracker(this))
    }
}
