package util

import android.content.SharedPreferences

/** Small string and preference helpers of the screens. */
object StringUtils {

    /** The text after [prefix], or the text itself when it does not start with it. */
    fun stripPrefix(value: String, prefix: String): String = value.removePrefix(prefix)

    fun trim(value: String): String = value.trim()

    fun replace(value: String, old: String, new: String): String = value.replace(old, new)

    fun toDoubleOrNull(value: String): Double? = value.toDoubleOrNull()

    /** GUIDs and codes compared ignoring case. */
    fun eq(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)

    fun concat(builder: StringBuilder, first: String, second: String): String =
        builder.append(first).append(second).toString()

    fun putString(prefs: SharedPreferences, key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
