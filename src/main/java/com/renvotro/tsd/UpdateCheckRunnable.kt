/*
 * Checks for an app update for MenuActivity. Variants 0 and 1 run a sync that refreshes the stored
 * update JSON, record the check time, and compare the parsed manifest with the installed version
 * code before posting a follow-up to the UI thread. Variant 2 is the follow-up posted by variant
 * 0, and any other variant forwards to MenuSocketListener.
 */
package com.renvotro.tsd

import app.prefs.AppPreferences
import sync.SyncPayload
import app.scan.input.DialogUtils
import util.FileUtils

internal class UpdateCheckRunnable(val activity: MenuActivity, val variant: Int) : Runnable {
    override fun run() {
        val act = activity
        when (variant) {
            0 -> {
                val appCtx = act.applicationContext
                val now = java.lang.System.currentTimeMillis()
                val prefs = AppPreferences(appCtx)
                val syncResult = FileUtils.syncFromContext(appCtx)
                val state = syncResult.code.ordinal
                // Ordinal 0 stores the synced value, ordinal 1 clears the stored JSON, and any
                // other ordinal keeps the previous one.
                if (state != 0) {
                    if (state == 1) { prefs.setUpdateLatestJson("") }
                } else {
                    prefs.setUpdateLatestJson(syncResult.value)
                }
                // The check time is recorded whatever the sync outcome.
                prefs.prefs.edit().putLong("update_last_check_ms", now).apply()
                val raw = prefs.prefs.getString("update_latest_json", "") ?: ""
                val manifest = FileUtils.parseManifest(raw)
                var current = 0
                try {
                    val pi = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
                    // From API 28 the long version code is narrowed to Int; older releases read
                    // versionCode.
                    current = if (android.os.Build.VERSION.SDK_INT >= 28) {
                        pi.longVersionCode.toInt()
                    } else {
                        pi.versionCode
                    }
                } catch (ignored: android.content.pm.PackageManager.NameNotFoundException) { }
                if (manifest != null && manifest.versionCode > current) {
                    val forced = manifest.minVersionCode > current
                }
                act.runOnUiThread(UpdateCheckRunnable(act, 2))
            }
            1 -> {
                val appCtx = act.applicationContext
                val syncResult = FileUtils.syncFromContext(appCtx)
                val state = syncResult.code.ordinal
                if (state != 0) {
                    if (state == 1) { act.prefs.setUpdateLatestJson("") }
                } else {
                    act.prefs.setUpdateLatestJson(syncResult.value)
                }
                val prefs = act.prefs
                prefs.prefs.edit().putLong("update_last_check_ms", java.lang.System.currentTimeMillis()).apply()
                var current = 0
                try {
                    val pi = act.packageManager.getPackageInfo(act.packageName, 0)
                    current = if (android.os.Build.VERSION.SDK_INT >= 28) {
                        pi.longVersionCode.toInt()
                    } else {
                        pi.versionCode
                    }
                } catch (ignored: android.content.pm.PackageManager.NameNotFoundException) { }
                val raw = act.prefs.prefs.getString("update_latest_json", "") ?: ""
                val manifest = FileUtils.parseManifest(raw)
                // A payload exists only for a newer manifest, and its flag is true when the
                // installed code is below minVersionCode: installed 10, minimum 12 and latest 15
                // give a payload flagged true.
                val payload: SyncPayload? = if (manifest != null && manifest.versionCode > current) {
                    SyncPayload(manifest, manifest.minVersionCode > current)
                } else {
                    null
                }
                // The sync result is passed along even when payload is null.
                act.runOnUiThread(ActivityTaskRunnable(act, syncResult, payload, 3))
            }
            2 -> {
                // Reached on the UI thread after variant 0 has updated the stored JSON and check
                // time.
                act.checkForUpdate()
                DialogUtils.applyUpdateStatusColor(act.window.decorView)
            }
            else -> MenuSocketListener.notifyMessageReceived(act)
        }
    }
}
