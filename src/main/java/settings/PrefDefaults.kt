package settings

import android.content.SharedPreferences

/** Stores value under key only when the key holds nothing yet. */
fun SharedPreferences.setDefault(key: String, value: String) {
    if (!contains(key)) edit().putString(key, value).apply()
}
