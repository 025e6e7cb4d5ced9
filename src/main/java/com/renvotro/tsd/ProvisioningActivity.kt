/*
 * Runs device provisioning from a scanned admin QR code. Scans are dropped while busy, and a code
 * without the "admin:" prefix only gets a toast. Valid codes go to ProvisioningController.handle:
 * its returned outcome drives the immediate UI and its callback delivers the final result. Success
 * opens LoginActivity and finishes this screen; failure shows the error inline and accepts another
 * scan.
 */
package com.renvotro.tsd

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.viewbinding.ViewBindings
import bindings.ProvisioningBinding
import com.renvotro.tsd.net.ProvisioningController
import com.renvotro.tsd.net.ProvisioningNavigationPolicy
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView

class ProvisioningActivity : BaseScanActivity2() {

    companion object {
        const val INITIAL_VALUE = 0
    }

    private var busy = false
    private lateinit var binding: ProvisioningBinding
    private lateinit var controller: ProvisioningController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_provisioning, null, false)
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val state = ViewBindings.findChildViewById<TsdStateView>(root, R.id.state) ?: missingView(R.id.state)
        // The view is looked up only so that a layout without hintText fails here; it is not
        // stored.
        ViewBindings.findChildViewById<TextView>(root, R.id.hintText) ?: missingView(R.id.hintText)
        val layout = root as LinearLayout
        binding = ProvisioningBinding(layout, state)
        setContentView(layout)
        controller = ProvisioningController(this)

        // Если пришли с причиной — показываем её, иначе обычную подсказку
        val reason = intent.getStringExtra("extra_provisioning_reason").orEmpty()
        // A non-empty extra_provisioning_reason is shown with the same first argument as
        // registration failures; a missing or empty extra falls back to the hint.
        if (reason.isNotEmpty()) {
            binding.state.showInlineMessage(3, reason)
        } else {
            binding.state.showInlineMessage(
                1, getString(R.string.provisioning_hint))
        }
    }


    override fun processBarcode(barcode: String) {
        // showStatus(..., true) sets busy, so scans are ignored until the result callback clears
        // it.
        if (busy) return
        // The prefix check is case-sensitive: "ADMIN:..." gets the wrong-QR toast and never
        // reaches the controller.
        if (!barcode.startsWith("admin:")) {
            Toast.makeText(this, getString(R.string.provisioning_wrong_qr), Toast.LENGTH_LONG).show()
            return
        }

        val outcome = controller.handle(
            barcode,
            ProvisioningNavigationPolicy.NAVIGATE_TO_LOGIN
        ) { result ->
            showStatus(null, false)
            // The line above clears busy and hides the progress before either branch runs, so a
            // failed registration leaves the screen ready for the next scan.
            when (result) {
                is ProvisioningController.Result.Registered -> {
                    Toast.makeText(this, getString(R.string.provisioning_success), Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, LoginActivity::class.java))
                    // finish removes this screen, so going back from login does not return to
                    // provisioning.
                    finish()
                }
                is ProvisioningController.Result.RegisterFailed -> {
                    val msg = getString(R.string.provisioning_error, result.errorText)
                    binding.state.showInlineMessage(3, msg)
                }
                else -> {}
            }
        }

        // Outcomes other than REJECTED_INVALID and PROCESSING change nothing here.
        when (outcome) {
            ProvisioningController.HandleOutcome.REJECTED_INVALID -> {
                Toast.makeText(this, getString(R.string.provisioning_invalid_qr), Toast.LENGTH_LONG).show()
            }
            ProvisioningController.HandleOutcome.PROCESSING -> {
                showStatus(getString(R.string.admin_code_processing), true)
            }
            else -> {}
        }
    }

    private fun showStatus(text: String?, show: Boolean) {
        busy = show
        // With show true but text null, only busy is set and the state view keeps what it was
        // showing.
        if (show && text != null) {
            binding.state.showProgress(text)
        } else if (!show) {
            binding.state.hide()
        }
    }

}
