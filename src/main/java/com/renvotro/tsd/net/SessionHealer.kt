/*
 * Restores the server session by re-registering the device and, when a user is known,
 * re-authenticating that user. start reads the stored credentials, lets SessionHealPolicy pick an
 * action, claims the inFlight flag and calls runRegister. A successful register stores the device
 * token and either chains into runAuth or routes to MainActivity. A successful auth stores the
 * user token, user fields and mode. Rejections lead to provisioning or a cleared user session,
 * while transient and network failures leave stored state as it was. Each callback branch calls
 * finish to release the shared flag.
 */
package com.renvotro.tsd.net

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.prefs.TsdPrefs
import com.renvotro.tsd.MainActivity
import com.renvotro.tsd.ProvisioningActivity
import com.renvotro.tsd.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Restores the server session in the background. All decisions come from [SessionHealPolicy];
 * this object only performs the Retrofit calls and applies the decisions.
 */
object SessionHealer {

    private const val TAG = "WHS_Heal"

    /**
     * Set by the winning compareAndSet in start and cleared only by finish, so it spans both
     * asynchronous calls of one heal.
     */
    private val inFlight = AtomicBoolean(false)

    /**
     * Time of the last claimed heal, given to the policy as lastAttempt for throttling. It is
     * volatile because later start calls may read it on other threads.
     */
    @Volatile
    private var lastAttemptMs: Long = 0L

    /** Single-flight trigger; concurrent calls start at most one heal. */
    fun start(context: Context) {
        val appContext = context.applicationContext
        val prefs = TsdPrefs(appContext)
        // The policy sees server URL, provisioning key, device id and basic login together. An
        // incomplete set leads to the provisioning fallback instead of a network call.
        val credsOk = SessionHealPolicy.credsComplete(
            prefs.serverUrl,
            prefs.getDecryptedPref("provisioning_key"),
            prefs.getDeviceId(),
            prefs.getDecryptedPref("basic_login")
        )
        // A non-blank stored user guid is what lets the policy pick register-then-auth over
        // register-only.
        val hasUser = prefs.userGuid.trim().isNotEmpty()

        val trigger = SessionHealPolicy.trigger(
            credsComplete = credsOk,
            authAfterRegister = hasUser,
            busy = inFlight.get(),
            now = System.currentTimeMillis(),
            lastAttempt = lastAttemptMs
        )
        when (trigger) {
            is SessionHealPolicy.Decision.NoOpThrottled ->
                Log.e(TAG, "trigger throttled (inFlight=${inFlight.get()} creds=$credsOk)")
            is SessionHealPolicy.Decision.FallbackProvisioning -> {
                Log.e(TAG, "trigger fallback: creds incomplete")
                fallbackToProvisioning(prefs)
            }
            is SessionHealPolicy.Decision.AttemptRegisterThenAuth,
            is SessionHealPolicy.Decision.AttemptRegisterOnly -> {
                // Used only for logging here; runRegister decides again from registerOutcome
                // whether auth follows.
                val tryAuth = trigger is SessionHealPolicy.Decision.AttemptRegisterThenAuth
                // If another thread claimed the flag after the snapshot, this call returns without
                // touching lastAttemptMs.
                if (!inFlight.compareAndSet(false, true)) {
                    Log.e(TAG, "lost single-flight race")
                    return
                }
                // Stamped only after a successful claim, so throttled or fallback triggers do not
                // move the throttle window.
                lastAttemptMs = System.currentTimeMillis()
                Log.e(TAG, "heal start (auth=$tryAuth)")
                runRegister(appContext, prefs)
            }
            else -> Log.e(TAG, "unexpected trigger decision $trigger")
        }
    }

    /**
     * Every end path must call this once. While the flag stays set, start reports busy and its
     * compareAndSet fails.
     */
    internal fun finish() {
        inFlight.set(false)
    }

    internal fun routeRouter(context: Context) {
        // CLEAR_TASK with NEW_TASK makes MainActivity the only activity in a fresh task. NEW_TASK
        // is needed because the context is the application context.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }

    internal fun fallbackToProvisioning(prefs: TsdPrefs) {
        // Both tokens are removed before provisioning opens, so no session token outlives the
        // failed registration; apply writes asynchronously.
        prefs.prefs.edit().remove("device_token").remove("user_token").apply()
        val appContext = prefs.context.applicationContext
        val intent = Intent(appContext, ProvisioningActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra(
                "extra_provisioning_reason",
                appContext.getString(R.string.msg_device_reregister_required)
            )
        // The activity is started from the main thread.
        Handler(Looper.getMainLooper()).post { appContext.startActivity(intent) }
    }

    private fun runRegister(context: Context, prefs: TsdPrefs) {
        // Build.MODEL falls back to "TSD" if null.
        val req = RegisterDeviceRequest(
            deviceId = prefs.getDeviceId(),
            deviceName = Build.MODEL ?: "TSD",
            provisioningKey = prefs.getDecryptedPref("provisioning_key")
        )
        // A new client is built per call, and enqueue returns at once with the result arriving in
        // the callback.
        ApiClient(prefs).createService().registerDevice(req).enqueue(object : Callback<TokenResponse> {
            override fun onResponse(call: Call<TokenResponse>, response: Response<TokenResponse>) {
                // A missing body or token becomes an empty string, which the policy judges
                // together with the HTTP code.
                val token = response.body()?.accessToken.orEmpty()
                when (SessionHealPolicy.registerOutcome(
                        response.code(), token, prefs.userGuid.trim().isNotEmpty())) {
                    is SessionHealPolicy.Decision.AttemptRegisterThenAuth -> {
                        // The device token is saved before auth, so an auth failure still keeps it
                        // for the next attempt.
                        prefs.setEncryptedPref("device_token", token)
                        Log.e(TAG, "register ok → auth")
                        runAuth(context, prefs, token)
                    }
                    is SessionHealPolicy.Decision.AttemptRegisterOnly -> {
                        prefs.setEncryptedPref("device_token", token)
                        finish()
                        Log.e(TAG, "register ok → router (no user)")
                        routeRouter(context)
                    }
                    is SessionHealPolicy.Decision.FallbackProvisioning -> {
                        finish()
                        Log.e(TAG, "register rejected code=${response.code()} → fallback provisioning")
                        fallbackToProvisioning(prefs)
                    }
                    else -> {
                        // Stored tokens stay unchanged, so a later start can retry within the
                        // policy's throttle.
                        finish()
                        Log.e(TAG, "register transient code=${response.code()} → keep state")
                    }
                }
            }

            override fun onFailure(call: Call<TokenResponse>, t: Throwable) {
                finish()
                Log.e(TAG, "register network → keep state: ${t.message}")
            }
        })
    }

    /**
     * The device token comes in as a parameter rather than being read back from prefs.
     */
    internal fun runAuth(context: Context, prefs: TsdPrefs, deviceToken: String) {
        val userGuid = prefs.userGuid.trim()
        ApiClient(prefs).createService()
            .authenticate(deviceToken, AuthRequest(userGuid)).enqueue(object : Callback<AuthResponse> {
                override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                    val body = response.body()
                    val userToken = body?.accessToken.orEmpty()
                    when (SessionHealPolicy.authOutcome(response.code(), userToken)) {
                        is SessionHealPolicy.Decision.SessionRestored -> {
                            // With no body there is nothing to store, so only the flag is
                            // released.
                            if (body == null) { finish(); return }
                            // This must run before tsd_mode is overwritten below, or the
                            // comparison would see the new mode on both sides.
                            val modeChanged = SessionHealPolicy.modeProductionChanged(prefs.getTsdMode(), body.mode)
                            prefs.setEncryptedPref("user_token", userToken)
                            // An empty guid from the server keeps the trimmed guid that was sent.
                            prefs.userGuid = body.user.userGuid.ifEmpty { userGuid }
                            prefs.userName = body.user.userName
                            prefs.userRole = body.user.role
                            prefs.prefs.edit().putString("tsd_mode", body.mode.trim()).apply()
                            if (modeChanged) {
                                Log.e(TAG, "mode changed → clear warehouse selection")
                                // Clears the stored warehouse selection, since it was chosen under
                                // the previous mode.
                                prefs.prefs.edit().remove("warehouse_guid")
                                    .remove("warehouse_name")
                                    .remove("warehouse_addressed")
                                    .remove("warehouse_unit_name").apply()
                            }
                            finish()
                            Log.e(TAG, "auth ok → session restored")
                            routeRouter(context)
                        }
                        is SessionHealPolicy.Decision.FallbackLogin -> {
                            // Only the user session is cleared; the device token from registration
                            // is kept.
                            prefs.clearUserSession()
                            finish()
                            Log.e(TAG, "auth rejected code=${response.code()} → login screen")
                            routeRouter(context)
                        }
                        else -> {
                            finish()
                            Log.e(TAG, "auth transient code=${response.code()} → keep state")
                        }
                    }
                }

                override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                    finish()
                    Log.e(TAG, "auth network → keep state: ${t.message}")
                }
            })
    }
}
