/*
 * Creates a new TsdPrefs bound to the owner on each call.
 */
package com.renvotro.tsd.scan

import app.prefs.TsdPrefs

class TsdPrefsFactory(private val owner: ScanActivity) : () -> TsdPrefs {
    override fun invoke(): TsdPrefs = TsdPrefs(owner)
}
