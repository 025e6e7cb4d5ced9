/*
 * Shows and edits the connection settings: server URL, proxy URL, base id, device id and, for an
 * addressed warehouse, which storage areas are selected. onCreate inflates the layout, builds the
 * preferences and API client, fills the header, then calls bindSettings, which copies stored
 * values into the inputs and may start loadStorageAreas. loadStorageAreas fetches areas
 * asynchronously and rebuilds one checkbox per area, checked from selectedAreaGuids, which
 * bindSettings seeds from preferences and the response prunes. onResume repeats the header and
 * field binding only when needsReload has been set to true.
 */
package com.renvotro.tsd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.StorageAreaDto
import com.renvotro.tsd.net.StorageAreasResponse
import kotlin.jvm.internal.Ref
import app.prefs.AppPreferences
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.scan.input.TripleTapClickHandler
import app.scan.input.applyDensityFix
import app.scan.input.applyUpdateStatusColor
import app.scan.input.applyUpscaledTextStyle
import app.scan.input.HeaderLogo.attachLogo
import app.scan.input.errorMessage
import widgets.ConnectionSettingsBinding

class ConnectionSettingsActivity : AppCompatActivity() {

    lateinit var binding: ConnectionSettingsBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * Holds the area list from the last successful response; error responses leave the previous
     * list in place.
     */
    private var storageAreas: List<StorageAreaDto> = emptyList()
    /**
     * Guids of the checked areas, replaced from preferences on each bindSettings call and cut down
     * to the returned guids after each non-empty load.
     */
    val selectedAreaGuids = mutableSetOf<String>()
    var needsReload = false

    /**
     * The density fix is applied to the incoming base context here and again to the activity in
     * onCreate before super.onCreate, so it is in place before the layout is inflated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        applyDensityFix(newBase)
    }

    // --- Back swipe gesture (swipe from right edge) ---
    private var touchDownX = 0f
    private var touchDownY = 0f

    /**
     * Finishes the screen on a leftward swipe that starts at the right edge. For example, at
     * density 2 and a width of 1080 px, edgePx is 48 and swipeMin is 96. The touch must go down at
     * x of at least 1032, then lift at least 96 px further left and no more than 48 px up or down.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val dm = resources.displayMetrics
        val edgePx = 24 * dm.density
        val swipeMin = 48 * dm.density
        val width = dm.widthPixels

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.rawX
                touchDownY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.rawX - touchDownX
                val dy = event.rawY - touchDownY
                if (touchDownX >= (width - edgePx) && dx <= -swipeMin && kotlin.math.abs(dy) <= edgePx) {
                    finish()
                }
            }
        }
        // The event is always passed on, so child views still get every touch, including the one
        // that ends the swipe.
        return super.dispatchTouchEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyDensityFix(this)
        super.onCreate(savedInstanceState)
        binding = ConnectionSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)

        // Заголовок экрана
        binding.titleView.text = getString(R.string.connection_settings_title)

        // Единый стиль текста
        applyUpscaledTextStyle(binding.root)

        // Хедер экрана
        val tapCount = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        // Resets the tap counter that TripleTapClickHandler counts up.
        val resetTaps = Runnable { tapCount.element = 0 }
        binding.header.logoView.setOnClickListener(
            TripleTapClickHandler(tapCount, handler, resetTaps) {
                startActivity(Intent(this, FeedbackActivity::class.java))
            }
        )

        // Применяем цветовую настройку индикатора обновления
        applyUpdateStatusColor(binding.root)
        attachLogo(binding.root)
        updateHeader()

        // Заполнение полей
        bindSettings()

        binding.refreshButton.setOnClickListener { loadStorageAreas() }
        binding.testButton.setOnClickListener(ConnectionSettingsClickListener(this, 1))
        binding.saveButton.setOnClickListener(ConnectionSettingsClickListener(this, 2))
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before rebinding, so a reload happens once per request.
        if (needsReload) {
            needsReload = false
            updateHeader()
            bindSettings()
        }
    }

    /**
     * Rebinding discards any unsaved checkbox changes, because the selection is reset from stored
     * guids.
     */
    private fun bindSettings() {
        binding.serverUrlInput.setText(prefs.serverUrl)
        binding.wsProxyUrlInput.setText(prefs.wsProxyUrl)
        binding.wsBaseIdInput.setText(prefs.wsBaseId)
        // The device id label is hidden when the stored id is empty.
        if (prefs.getDeviceId().isNotEmpty()) {
            binding.deviceIdLabel.text = getString(R.string.device_id_value, prefs.getDeviceId())
            binding.deviceIdLabel.visibility = View.VISIBLE
        } else {
            binding.deviceIdLabel.visibility = View.GONE
        }

        // Выбор зон хранения – только если склад адресный и есть warehouseGuid.
        val hasWarehouse = prefs.isWarehouseAddressed && prefs.warehouseGuid.isNotEmpty()
        if (hasWarehouse) {
            binding.areasLayout.visibility = View.VISIBLE
            selectedAreaGuids.clear()
            selectedAreaGuids.addAll(prefs.getStorageAreaGuids())
            loadStorageAreas()
        } else {
            binding.areasLayout.visibility = View.GONE
        }
    }

    private fun loadStorageAreas() {
        binding.areasState.showProgress(getString(R.string.loading))
        binding.areasContainer.removeAllViews()
        val api = apiClient.createService()
        // The stored user token and warehouse guid are passed as they are. The response is handled
        // on the callback, not here.
        api.getStorageAreas(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid).enqueue(object : Callback<StorageAreasResponse> {
            override fun onResponse(call: Call<StorageAreasResponse>, response: Response<StorageAreasResponse>) {
                // The response can arrive after the screen has closed. Returning early keeps a
                // finishing or destroyed activity's views from being touched.
                if (isFinishing || isDestroyed) return
                // A 401 gets its own session-expired text. Any other failure, including a success
                // with no body, shows the HTTP code.
                if (!response.isSuccessful || response.body() == null) {
                    if (response.code() == 401) {
                        areasError(getString(R.string.conn_settings_session_expired))
                    } else {
                        areasError(getString(R.string.storage_areas_error, "HTTP ${response.code()}"))
                    }
                    return
                }
                storageAreas = response.body()!!.areas
                // The container is cleared again because it may have been filled since the
                // progress state was shown.
                binding.areasContainer.removeAllViews()
                if (storageAreas.isEmpty()) {
                    binding.areasState.showInlineMessage(1, getString(R.string.storage_areas_empty))
                    return
                }
                binding.areasState.hide()

                val existingGuids = storageAreas.map { it.areaGuid }.toSet()
                // Drops selected guids whose areas are no longer returned, so only visible areas
                // can stay selected.
                selectedAreaGuids.retainAll(existingGuids)

                // Подгоняем чекбоксы под текущую плотность экрана
                val density = resources.displayMetrics.density
                storageAreas.forEach { area ->
                    binding.areasContainer.addView(CheckBox(this@ConnectionSettingsActivity).apply {
                        text = area.areaName
                        isChecked = selectedAreaGuids.contains(area.areaGuid)
                        // getDimension returns pixels. Dividing by density turns the value back
                        // into density-independent units, because the textSize setter scales it up
                        // again. For example, 54 px at density 3 gives 18.
                        textSize = this@ConnectionSettingsActivity.resources.getDimension(R.dimen.form_text_size) / density
                        // Adds 6 dp above and below each checkbox, for example 12 px at density 2,
                        // and keeps the horizontal padding unchanged.
                        setPadding(paddingLeft, (6 * density).toInt(), paddingRight, (6 * density).toInt())
                        setOnCheckedChangeListener(ConnectionSettingsCheckListener(this@ConnectionSettingsActivity, area))
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                }
            }
            override fun onFailure(call: Call<StorageAreasResponse>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                areasError(getString(R.string.storage_areas_error, errorMessage(this@ConnectionSettingsActivity, t)))
            }
        })
    }

    /**
     * The error state offers a retry that repeats the whole load, including the progress state.
     */
    private fun areasError(message: String) {
        binding.areasContainer.removeAllViews()
        binding.areasState.showError(message) {
            loadStorageAreas()
        }
    }

    private fun updateHeader() {
        binding.header.monthPicker.text = prefs.userName
        binding.header.yearPicker.text = prefs.userRole
        binding.header.yearPicker.visibility = if (prefs.userRole.isEmpty()) View.GONE else View.VISIBLE

        // The unit name is read directly from the underlying preferences. A missing value becomes
        // an empty string.
        val unitNameLocal = prefs.prefs.getString("warehouse_unit_name", "") ?: ""
        // The unit name replaces the warehouse name only in production mode and only when it is
        // not blank.
        val warehouseOrUnitName = when {
            prefs.isProduction() && unitNameLocal.isNotBlank() -> unitNameLocal
            else -> prefs.warehouseName
        }
        // Для производства показываем просто название
        val warehouseText = when {
            // For an addressed warehouse that is not in production mode, the name is wrapped in
            // the prefix string. Every other case shows the name by itself.
            prefs.isWarehouseAddressed -> {
                if (prefs.isProduction()) warehouseOrUnitName
                else getString(R.string.warehouse_salesperson_prefix, warehouseOrUnitName)
            }
            else -> warehouseOrUnitName
        }

        // Подсветка "(адресный)" цветом
        binding.header.textSub.text = warehouseText
        binding.header.textSub.text?.toString()?.let { t ->
            val marker = " (\u0430\u0434\u0440\u0435\u0441\u043D\u044B\u0439)"
            val idx = t.indexOf(marker)
            // When the marker is present, the span starts at idx + 1, skipping the marker's
            // leading space, and colors everything to the end of the text.
            if (idx >= 0) {
                val sp = SpannableString(t)
                sp.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(this, R.color.date_day_tuesday)),
                    idx + 1,
                    t.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                binding.header.textSub.text = sp
            }
        }

        // The subtitle line is hidden whenever the resulting text is empty.
        binding.header.textSub.visibility =
            if (binding.header.textSub.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Shows msg in the status view using inline style 3.
     */
    fun showStatus(msg: String) {
        binding.statusView.showInlineMessage(3, msg)
    }

    /**
     * Re-enables both the test and save buttons and hides the status view.
     */
    fun enableButtons() {
        binding.testButton.isEnabled = true
        binding.saveButton.isEnabled = true
        binding.statusView.hide()
    }

    companion object
}
