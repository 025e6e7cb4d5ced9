/*
 * Holds one saved server entry; UrlUtils orders these by lastUsedMs and removes duplicates by url.
 */
package app.prefs

data class ProvisionedBase(
    val url: String,
    val key: String,
    val wsToken: String,
    val proxy: String,
    val base: String,
    val lastUsedMs: Long
)
