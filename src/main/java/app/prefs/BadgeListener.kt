/*
 * Implementers get each published TabBadges value through this single callback.
 */
package app.prefs

/** Receives the tab badges each time [BadgeCounter] publishes them. */
interface BadgeListener {
    fun onBadgesChanged(badges: TabBadges)
}
