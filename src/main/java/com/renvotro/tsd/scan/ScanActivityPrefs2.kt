package com.renvotro.tsd.scan

import app.prefs.TsdPrefs

class ScanActivityPrefs2(private val owner: ScanActivity) : () -> TsdPrefs {
    /**
     * Builds a new TsdPrefs bound to the activity on every call.
     */
    override fun invoke(): TsdPrefs = TsdPrefs(owner)
}
