/*
 * Menu action that starts LicenseActivity directly with flag 0x4000000 added to the intent,
 * without going through MenuActivity.openActivity.
 */
package com.renvotro.tsd

import android.content.Intent
import com.renvotro.tsd.license.LicenseActivity

internal class OpenLicense(private val activity: MenuActivity) : () -> Unit {
    override fun invoke() = perform()

    private fun perform() =
        activity.startActivity(
            Intent(activity, LicenseActivity::class.java).addFlags(0x4000000)
        )
}
