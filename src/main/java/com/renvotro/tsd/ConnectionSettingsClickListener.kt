/*
 * Handles the three buttons of the connection settings screen, picked by mode: opening
 * provisioning, testing the server and saving. The test path stores the typed URL in prefs before
 * building the request, disables both buttons, and passes the previous URL to
 * ConnectionTestCallback, which handles the reply. The save path writes the URL, proxy URL, base
 * id and, for addressed warehouses, the selected storage areas to prefs, then closes the screen.
 */
package com.renvotro.tsd

import android.content.Intent
import android.view.View
import android.widget.Toast
import org.json.JSONArray
import util.StringUtils

/**
 * Слушатель кликов для ConnectionSettingsActivity.
 * mode: 0 — переход на ProvisioningActivity;
 *       1 — проверка соединения с сервером;
 *       иначе — сохранение настроек и выбранных зон хранения.
 */
class ConnectionSettingsClickListener(
    val activity: ConnectionSettingsActivity,
    val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // The flag is set before the provisioning screen starts, so it is already true
                // when this activity comes back.
                activity.needsReload = true
                activity.startActivity(Intent(activity, ProvisioningActivity::class.java))
            }
            1 -> {
                val urlStr = activity.binding.serverUrlInput.text.toString().trim()
                if (urlStr.isEmpty()) {
                    activity.showStatus(activity.getString(R.string.conn_settings_url_empty))
                    return
                }

                val oldServerUrl = activity.prefs.serverUrl
                // The new URL is stored before the service is created. The previous value is kept
                // and handed to ConnectionTestCallback with the request.
                activity.prefs.serverUrl = urlStr

                activity.binding.statusView.showProgress(activity.getString(R.string.conn_settings_testing))
                // Nothing here turns the buttons back on; they stay disabled until the callback
                // handles the result.
                activity.binding.testButton.isEnabled = false
                activity.binding.saveButton.isEnabled = false

                val service = activity.apiClient.createService()
                val call = service.getUsers(activity.prefs.getDecryptedPref("device_token"))
                call.enqueue(ConnectionTestCallback(activity, oldServerUrl))
            }
            else -> {
                val urlStr = activity.binding.serverUrlInput.text.toString().trim()
                if (urlStr.isEmpty()) {
                    activity.showStatus(activity.getString(R.string.conn_settings_url_empty))
                    return
                }
                // The comparison ignores case, so a change only in letter case ("Example.com" vs
                // "example.com") leaves the stored URL as it was.
                if (!urlStr.equals(activity.prefs.serverUrl, ignoreCase = true)) {
                    activity.prefs.serverUrl = urlStr
                }

                val proxyUrl = activity.binding.wsProxyUrlInput.text.toString().trim()
                StringUtils.putString(activity.prefs.prefs, "ws_proxy_url", proxyUrl)

                // The base id is trimmed and lower-cased before storing, so " ABC " is saved as
                // "abc".
                val wsBaseId = activity.binding.wsBaseIdInput.text.toString().trim().lowercase()
                StringUtils.putString(activity.prefs.prefs, "ws_base_id", wsBaseId)

                // Storage areas are saved only for addressed warehouses; otherwise the stored
                // storage_area_guids value is left untouched. Two selected GUIDs are written as a
                // two-element JSON array string.
                if (activity.prefs.isWarehouseAddressed) {
                    val areas = activity.selectedAreaGuids.toList()
                    activity.prefs.prefs.edit()
                        .putString("storage_area_guids", JSONArray(areas).toString())
                        .apply()
                }

                Toast.makeText(activity, 2131689602, Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }
}
