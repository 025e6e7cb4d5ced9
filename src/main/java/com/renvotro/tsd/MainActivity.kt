package com.renvotro.tsd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvotro.tsd.license.LicenseActivity
import app.printer.PrintErrorDialog
import app.license.Allowed
import app.license.Granted
import app.scan.input.DialogUtils
import app.prefs.AppPreferences

/**
 * Entry point activity: routes to [ProvisioningActivity] when the server URL or the device
 * token is missing, to [LicenseActivity] when the license check does not allow use, and
 * otherwise to [LoginActivity], [MenuActivity] or [WarehouseActivity].
 */
class MainActivity : AppCompatActivity() {

    @Override
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        DialogUtils.applyDensityFix(newBase)
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = AppPreferences(this)
        // Both a server URL and a device token are required; otherwise provisioning starts.
        val target = if (prefs.serverUrl.isNotEmpty() && prefs.getDecryptedPref("device_token").isNotEmpty()) {
            when (PrintErrorDialog.resolve(this)) {
                is Allowed,
                is Granted -> when {
                    // A device that is not provisioned goes to login first.
                    prefs.isLoggedIn().not() -> LoginActivity::class.java
                    // A chosen warehouse leads to the menu; without one the user picks a
                    // warehouse.
                    prefs.warehouseGuid.isNotEmpty() -> MenuActivity::class.java
                    else -> WarehouseActivity::class.java
                }
                else -> LicenseActivity::class.java
            }
        } else {
            ProvisioningActivity::class.java
        }
        startActivity(Intent(this, target))
        // Finishing keeps this routing screen out of the back stack.
        finish()
    }
}
