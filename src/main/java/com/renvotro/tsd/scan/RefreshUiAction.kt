/*
 * Callable wrapper that runs the owner's refreshUi when invoked.
 */
package com.renvotro.tsd.scan

class RefreshUiAction(private val owner: ScanActivity) : () -> Unit {
    override fun invoke() {
        owner.refreshUi()
    }
}
