/*
 * Turns a scanned string into an action: the trimmed code is matched against prefixes in a fixed
 * order, and the match either starts a request, opens a screen or shows a toast. Requests go
 * through apiClient and are answered by ApiCallback, which reads this handler's settings,
 * apiClient and onDone and calls back into authenticate2, openOrder and openReceipt. Screens are
 * started from the application context, so every intent carries FLAG_ACTIVITY_NEW_TASK, as Android
 * requires outside an activity.
 */
package com.renvotro.tsd.scan

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.renvotro.tsd.AssemblyItemsActivity
import com.renvotro.tsd.PlacementItemsActivity
import com.renvotro.tsd.R
import com.renvotro.tsd.ReceiptItemsActivity
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.AuthRequest
import com.renvotro.tsd.net.ProvisioningController
import com.renvotro.tsd.net.ProvisioningDecision
import com.renvotro.tsd.net.ProvisioningNavigationPolicy
import app.prefs.TsdPrefs
import app.scan.input.PackIdParser
import widgets.AssemblyOrdersCallback

/**
 * Parses scanned strings and routes to the appropriate action.
 */
class ScanHandler(activity: ScanActivity) {

    val appContext: Context = activity.applicationContext
    val settings = TsdPrefs(appContext)

    /**
     * Built from the same TsdPrefs instance that ApiCallback later writes the user token into.
     */
    val apiClient = ApiClient(settings)
    val provisioning = ProvisioningController(appContext)
    /** Called after a warehouse or a user has been selected successfully. */
    var onDone: (() -> Unit)? = null

    /** Returns true if the code was handled. */
    fun handleBarcode(barcode: String): Boolean {
        val code = barcode.trim()
        // The first matching branch wins, so prefixed forms are tested before the bare-GUID check.
        // For example, "  login: 1a2b  " is trimmed, stripped and trimmed again, giving
        // authenticate2("1a2b").
        when {
            code.startsWith("login:") -> authenticate2(code.removePrefix("login:").trim())
            code.startsWith("store:") -> {
                // Unlike the login form, the remainder is not trimmed again. ApiCallback compares
                // it, ignoring case, with each returned warehouseGuid.
                val warehouseGuid = code.removePrefix("store:")
                apiClient.createService().getWarehouses(settings.getDecryptedPref("user_token")).enqueue(ApiCallback(this, warehouseGuid, 0))
            }
            code.startsWith("admin:") -> {
                // Only a successful or failed registration produces a toast from the result. Of
                // the returned outcomes, only REJECTED_INVALID is acted on here.
                val outcome = provisioning.handle(code, ProvisioningNavigationPolicy.STAY_ON_SAME_BASE) { result ->
                    when (result) {
                        is ProvisioningController.Result.Registered -> {
                            val messageRes = if (result.decision == ProvisioningDecision.SAME_BASE) {
                                R.string.tsd_registration_success_same_base
                            } else {
                                R.string.tsd_registration_success_relogin_required
                            }
                            showToast(appContext.getString(messageRes))
                        }

                        is ProvisioningController.Result.RegisterFailed ->
                            showToast(appContext.getString(R.string.tsd_registration_failed, result.errorText))

                        else -> Unit
                    }
                }
                if (outcome == ProvisioningController.HandleOutcome.REJECTED_INVALID) {
                    showToast(appContext.getString(R.string.provisioning_invalid_qr))
                }
            }
            // All three prefixes perform the same lookup, and the screen is chosen by the object
            // type the server returns, not by the prefix.
            code.startsWith("picking:") -> lookupObjectType(code.removePrefix("picking:").trim())
            code.startsWith("order:") -> lookupObjectType(code.removePrefix("order:").trim())
            code.startsWith("receipt:") -> lookupObjectType(code.removePrefix("receipt:").trim())
            // A pack code only reports whether its id parsed and opens no screen.
            PackIdParser.hasPackPrefix(code) -> {
                val id = PackIdParser.parsePackId(code)
                showToast(appContext.getString(
                    if (id != null) {
                        R.string.placement_screen_pack_id
                    } else {
                        R.string.scanner_pack_bad_guid
                    }
                ))
            }
            code.startsWith("placement:") -> {
                val guid = code.removePrefix("placement:")
                // A malformed GUID makes the whole code count as unhandled, whereas other branches
                // return true even if their request later fails.
                if (!GUID_PATTERN.matches(guid)) return false
                val intent = Intent(appContext, PlacementItemsActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("order_guid", guid)
                    putExtra("order_title", "")
                }
                appContext.startActivity(intent)
            }
            // A bare GUID such as "123e4567-e89b-12d3-a456-426614174000" is looked up the same way
            // as a prefixed order code.
            GUID_PATTERN.matches(code) -> lookupObjectType(code)
            else -> return false
        }
        // A true result only means a branch took the code, since request results arrive later in
        // ApiCallback.
        return true
    }

    fun openAssemblyItems(guid: String, title: String, comment: String?) {
        val intent = Intent(appContext, AssemblyItemsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("order_guid", guid)
            putExtra("order_title", title)
            if (comment != null) {
                putExtra("order_comment", comment)
            }
        }
        appContext.startActivity(intent)
    }

    /**
     * Scanning the already selected user, compared ignoring case, sends no request. Login uses the
     * device token rather than the user token, and kind 2 routes the reply to ApiCallback's
     * authentication branch.
     */
    internal fun authenticate2(guid: String) {
        if (guid.equals(settings.userGuid, ignoreCase = true)) {
            showToast("Пользователь уже выбран: ${settings.userName}")
            return
        }
        apiClient.createService().authenticate(settings.getDecryptedPref("device_token"), AuthRequest(guid)).enqueue(ApiCallback(this, guid, 2))
    }

    companion object {
        /**
         * Anchored and case-insensitive: exactly 8-4-4-4-12 hex digit groups, with no braces or
         * surrounding text allowed.
         */
        internal val GUID_PATTERN = Regex("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        fun openReceipt(handler: ScanHandler, guid: String, name: String) {
            val intent = Intent(handler.appContext, ReceiptItemsActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("order_guid", guid)
                putExtra("order_title", name)
            }
            handler.appContext.startActivity(intent)
        }

        /** Opens the assembly flow; with a signed-in user, the assembly orders are fetched first. */
        fun openOrder(handler: ScanHandler, orderGuid: String, orderTitle: String) {
            // A userGuid that is blank or only whitespace counts as no signed-in user.
            val userGuid = handler.settings.userGuid.trim()
            if (userGuid.isEmpty()) {
                // No user yet: open the screen directly.
                handler.openAssemblyItems(orderGuid, orderTitle, null)
                return
            }
            // An empty warehouse GUID is sent as null, and the reply goes to
            // AssemblyOrdersCallback together with the user GUID and order data.
            val warehouseGuid = handler.settings.warehouseGuid
            handler.apiClient.createService().getAssemblyOrders(
                handler.settings.getDecryptedPref("user_token"),
                warehouseGuid.ifEmpty { null },
                null
            ).enqueue(AssemblyOrdersCallback(userGuid, handler, orderGuid, orderTitle))
        }
    }

    /**
     * The reply is handled by ApiCallback kind 1, which keeps guid for its not-found toast.
     */
    fun lookupObjectType(guid: String) {
        apiClient.createService().getObjectType(settings.getDecryptedPref("user_token"), guid).enqueue(ApiCallback(this, guid, 1))
    }

    /**
     * Uses the application context, so toasts can be shown from callbacks after the scanning
     * activity is gone.
     */
    fun showToast(text: String) {
        Toast.makeText(appContext, text, Toast.LENGTH_LONG).show()
    }
}
