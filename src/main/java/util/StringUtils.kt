package util

import android.content.SharedPreferences

/** Small string and preference helpers of the screens. */
object StringUtils {

    /** The text after [prefix], or the text itself when it does not start with it. */
    fun stripPrefix(value: String, prefix: String): String = value.removePrefix(prefix)

    fun trim(value: String): String = value.trim()

    fun concat(builder: StringBuilder, first: String, second: String): String =
        builder.append(first).append(second).toString()

    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
