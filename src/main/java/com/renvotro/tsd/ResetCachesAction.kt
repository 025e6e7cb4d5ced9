package com.renvotro.tsd

import app.scan.input.HeaderLogo

/**
 * Callback that refreshes the header logos.
 */
object ResetCachesAction : () -> Unit {
    /**
     * Only the header logos are refreshed here.
     */
    override fun invoke() {
        HeaderLogo.refreshLogos()
    }
}
