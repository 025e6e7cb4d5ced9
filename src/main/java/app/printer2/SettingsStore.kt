package app.printer2

import android.content.Context
import android.content.SharedPreferences

/** Holds the shared preferences. */
class SettingsStore(val prefs: SharedPreferences) {

    /** The printer settings live in the app's preference file. */
    constructor(context: Context) : this(context.getSharedPreferences("renvotro_tsd_prefs", Context.MODE_PRIVATE))
}
