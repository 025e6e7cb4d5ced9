package app.printer2

import android.content.SharedPreferences

/** Holds the shared preferences. */
class SettingsStore(val prefs: SharedPreferences) {

}
