/*
 * Drives a scanner screen for putting a reel into a feeder: with a warehouse set, the user scans
 * or taps a feeder, its status is fetched, then a scanned reel is looked up on the server and
 * confirmed in a dialog. The state field steps from NO_WAREHOUSE through WAIT_FEEDER to WAIT_REEL,
 * and updateView redraws the buttons, status text and list from state, feederCode and
 * selectedFeederStatus. The cached feeders list backs both the list adapter and the lookup of
 * which feeder holds a scanned reel. A reel missing from that cache is parked in pendingScanCode
 * until a list load ends and resolvePendingScan runs. requestInFlight marks a running feeder or
 * series request, and while it is set, scans, list loads and clearTransientState are refused.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import app.printer2.TsplBuilder
import app.scan.input.DialogUtils
import app.scan.input.SessionBarcodes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.FeederInstallRequest
import com.renvotro.tsd.net.FeederInstallResponse
import com.renvotro.tsd.net.FeederListItemDto
import com.renvotro.tsd.net.FeederListResponse
import com.renvotro.tsd.net.FeederStatusResponse
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.scan.BaseScanActivity2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import widgets.ActivityFeederInstallBinding
import java.util.Locale

class FeederInstallActivity : BaseScanActivity2() {

    private lateinit var binding: ActivityFeederInstallBinding

    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient

    /**
     * Last feeder list from the server, kept as is when a load fails, and read live by
     * FeederAdapter and by the reel-to-feeder lookup.
     */
    var feeders: List<FeederListItemDto> = emptyList()
    /**
     * Status of the feeder in feederCode, set only by a successful loadFeeder; the
     * install-or-replace choice and the nomenclature check for the next reel read it.
     */
    private var selectedFeederStatus: FeederStatusResponse? = null
    /**
     * True while a list request runs; a second non-forced loadFeeders call is dropped, and a reel
     * scan during it is queued instead of starting another load.
     */
    private var isLoadingFeeders: Boolean = false
    /**
     * Set while a feeder status or series request runs; the callback clears it on both response
     * and failure.
     */
    var requestInFlight: Boolean = false
    var dialog: AlertDialog? = null
    var state: State = State.WAIT_FEEDER
    var feederCode: String = ""

    /**
     * Series id of a reel scanned in WAIT_FEEDER that was not in the cached list; empty means
     * nothing is pending.
     */
    private var pendingScanCode: String = ""
    /**
     * Whether a list refresh has already been made for pendingScanCode; once true, a further miss
     * ends with the not-found toast instead of another load.
     */
    private var pendingFromRefresh: Boolean = false

    enum class State { NO_WAREHOUSE, WAIT_FEEDER, WAIT_REEL }

    /**
     * Besides the base refresh, resets the screen to feeder selection unless no warehouse is set.
     */
    override fun refreshUi() {
        super.refreshUi()
        refreshWarehouseState()
        if (state != State.NO_WAREHOUSE) {
            clearTransientState()
        }
    }

    fun clearTransientState() {
        // Does nothing while a request runs; otherwise closes any dialog, drops the pending scan
        // and selection, returns to WAIT_FEEDER and reloads the list quietly.
        if (requestInFlight) return
        dialog?.dismiss()
        pendingScanCode = ""
        pendingFromRefresh = false
        feederCode = ""
        selectedFeederStatus = null
        state = State.WAIT_FEEDER
        updateView()
        loadFeeders(showSpinner = false)
    }

    /**
     * Joins the name with whichever of number and expiration are non-empty using " · "; e.g.
     * ("Resistor", "S5", "E1") gives "Resistor · S5 · E1", ("Resistor", "", "E1") gives "Resistor
     * · E1", and a null or blank name becomes the unresolved-name string.
     */
    fun coilLabel(name: String?, number: String, expiration: String): String {
        val comp = name.orEmpty().ifBlank { getString(R.string.feeder_nom_unresolved) }
        val tail = when {
            number.isNotEmpty() && expiration.isNotEmpty() -> number + " · " + expiration
            number.isNotEmpty() -> number
            else -> expiration
        }
        return if (tail.isNotEmpty()) "$comp · $tail" else comp
    }

    // Finds the feeder that currently holds the reel with the given series id.
    private fun findFeederBySeries(feeders: List<FeederListItemDto>, code: String): FeederListItemDto? {
        val series = code.trim()
        if (series.isEmpty()) return null
        // Only installed feeders match; ids are trimmed and compared ignoring case, and the first
        // match wins if several feeders report the same series.
        return feeders.firstOrNull { it.installed && it.seriesGuid.trim().equals(series, ignoreCase = true) }
    }

    // Extracts the series id from a reel barcode; session and feeder barcodes give null.
    // An unparsed label gives null, or the trimmed barcode itself when rawFallback is set.
    private fun reelIdentifier(barcode: String, knownSessionPrefixes: List<String>, rawFallback: Boolean): String? {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) return null
        val lower = trimmed.lowercase(Locale.ROOT)
        // Prefixes are compared in lowercase, so session, feeder and series prefixes match in any
        // letter case.
        if (knownSessionPrefixes.any { lower.startsWith(it.lowercase(Locale.ROOT)) }) return null
        if (lower.startsWith("feeder:")) return null
        // Seven characters is the length of "series:"; e.g. "SERIES: ab12 " gives "ab12", while
        // "series:" alone gives null.
        if (lower.startsWith("series:")) return trimmed.substring(7).trim().ifEmpty { null }
        // When TsplBuilder.parseNomenclatureBarcode accepts the label, its second field, trimmed,
        // is the series id, and an empty one gives null.
        val parsed = TsplBuilder.parseNomenclatureBarcode(trimmed) ?: return if (rawFallback) trimmed else null
        return parsed.second.trim().ifEmpty { null }
    }

    /**
     * Fetches a feeder's status and moves to WAIT_REEL on success, or back to WAIT_FEEDER with an
     * error shown on any failure.
     */
    fun loadFeeder(code: String) {
        // Without a warehouse nothing is requested, and refreshWarehouseState switches the screen
        // to the no-warehouse block.
        if (prefs.warehouseGuid.isEmpty()) {
            refreshWarehouseState()
            return
        }
        // A queued reel scan is dropped because a feeder is now being chosen directly.
        pendingScanCode = ""
        pendingFromRefresh = false
        // Set before the call so scans and list loads started meanwhile are refused.
        requestInFlight = true
        feederCode = code
        selectedFeederStatus = null
        binding.statusText.visibility = View.GONE
        binding.primaryButton.visibility = View.GONE
        binding.feederList.visibility = View.GONE
        showInfoState(getString(R.string.feeder_status_loading))
        val service = apiClient.createService()
        service.getFeederStatus(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid, code).enqueue(object : Callback<FeederStatusResponse> {
            override fun onResponse(call: Call<FeederStatusResponse>, response: Response<FeederStatusResponse>) {
                requestInFlight = false
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    state = State.WAIT_FEEDER
                    feederCode = ""
                    updateView()
                    showErrorState(DialogUtils.serverErrorMessage(this@FeederInstallActivity, response.errorBody()?.string()))
                    return
                }
                // The server's code is used, falling back to the requested code when the
                // response's is empty.
                feederCode = body.feederCode.ifEmpty { code }
                selectedFeederStatus = body
                state = State.WAIT_REEL
                updateView()
                showInfoState(getString(R.string.feeder_hint_scan_coil))
            }
            override fun onFailure(call: Call<FeederStatusResponse>, t: Throwable) {
                requestInFlight = false
                state = State.WAIT_FEEDER
                feederCode = ""
                selectedFeederStatus = null
                updateView()
                showErrorState(DialogUtils.errorMessage(this@FeederInstallActivity, t))
            }
        })
    }

    /**
     * Fetches the warehouse's feeder list; nothing is sent without a warehouse or while a feeder
     * or series request runs.
     */
    private fun loadFeeders(showSpinner: Boolean) {
        if (prefs.warehouseGuid.isEmpty() || requestInFlight) return
        // showSpinner = true lets a load start even while another runs; a non-forced call returns
        // here, e.g. the onResume load that follows the one started in onCreate.
        if (isLoadingFeeders && !showSpinner) return
        isLoadingFeeders = true
        // The loading hint is shown only when there is no earlier list to display.
        if (feeders.isEmpty()) showInfoState(getString(R.string.feeder_list_loading))
        val service = apiClient.createService()
        service.getFeederList(prefs.getDecryptedPref("user_token"), prefs.warehouseGuid).enqueue(object : Callback<FeederListResponse> {
            override fun onResponse(call: Call<FeederListResponse>, response: Response<FeederListResponse>) {
                isLoadingFeeders = false
                val body = response.body()
                // A failed response or one without a body leaves the previous list in place.
                if (response.isSuccessful && body != null) feeders = body.feeders
                // The view is redrawn only in WAIT_FEEDER; either way a queued reel scan is
                // retried against the list now held.
                if (state == State.WAIT_FEEDER) updateView()
                resolvePendingScan()
            }
            override fun onFailure(call: Call<FeederListResponse>, t: Throwable) {
                isLoadingFeeders = false
                if (state == State.WAIT_FEEDER) updateView()
                resolvePendingScan()
            }
        })
    }

    /**
     * Switches to NO_WAREHOUSE and hides all controls when no warehouse is set; when one has
     * appeared since, returns to WAIT_FEEDER and starts a quiet list load, and otherwise changes
     * nothing.
     */
    fun refreshWarehouseState() {
        if (prefs.warehouseGuid.isEmpty()) {
            state = State.NO_WAREHOUSE
            feederCode = ""
            selectedFeederStatus = null
            binding.statusText.visibility = View.GONE
            binding.primaryButton.visibility = View.GONE
            binding.secondaryButton.visibility = View.GONE
            binding.feederList.visibility = View.GONE
            binding.stateView.showFullBlock(getString(R.string.state_empty_generic), getString(R.string.feeder_no_warehouse))
            return
        }
        if (state == State.NO_WAREHOUSE) {
            state = State.WAIT_FEEDER
            binding.secondaryButton.visibility = View.VISIBLE
            loadFeeders(showSpinner = false)
        }
    }

    /**
     * Shows the selected feeder's status in WAIT_REEL with a code, else the list or an empty
     * notice in WAIT_FEEDER; in NO_WAREHOUSE it only hides the primary button and status text.
     */
    fun updateView() {
        val hasSelected = state == State.WAIT_REEL && feederCode.isNotEmpty()
        binding.primaryButton.visibility = if (hasSelected) View.VISIBLE else View.GONE
        if (hasSelected) {
            binding.secondaryButton.visibility = View.GONE
            binding.feederList.visibility = View.GONE
            val status = selectedFeederStatus
            val text = buildString {
                append(getString(R.string.feeder_ui_selected_feeder, feederCode))
                appendLine()
                // An installed feeder shows its reel label and, on a third line, install time and
                // installer joined by " · " with empty ones skipped; an empty feeder shows the
                // empty-state text.
                if (status?.installed == true) {
                    append(getString(R.string.feeder_ui_current_coil, coilLabel(status.nomenclatureName, status.seriesNumber, status.seriesExpiration)))
                    val meta = listOf(status.installedAt, status.installedByName).filter { it.isNotEmpty() }.joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        appendLine()
                        append(meta)
                    }
                } else append(getString(R.string.feeder_ui_empty_state))
            }
            binding.statusText.text = text
            binding.statusText.visibility = View.VISIBLE
        } else {
            binding.statusText.visibility = View.GONE
            if (state == State.WAIT_FEEDER) {
                binding.secondaryButton.visibility = View.VISIBLE
                if (feeders.isEmpty()) {
                    binding.feederList.visibility = View.GONE
                    binding.stateView.showInfo(getString(R.string.state_empty_generic), getString(R.string.feeder_ui_empty_list))
                } else {
                    binding.stateView.hide()
                    (binding.feederList.adapter as? FeederAdapter)?.notifyDataSetChanged()
                    binding.feederList.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The dialog is stored in the dialog field, which processBarcode checks to refuse scans while
     * it is showing; the positive button is given the series guid.
     */
    private fun showConfirmDialog(title: String, message: String, guid: String) {
        val titleView = TextView(this).apply {
            text = title; maxLines = 3; isSingleLine = false; ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(this@FeederInstallActivity, R.color.color_orange)); setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); setTypeface(typeface, Typeface.BOLD)
            // Sizes are dp converted to pixels; at density 2.0 the side padding is 48 px and the
            // top 32 px, and on a 1080 px wide screen the title is capped at 918 px.
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, (16 * resources.displayMetrics.density).toInt(), pad, 0)
            maxWidth = (resources.displayMetrics.widthPixels * 0.85f).toInt()
        }
        dialog = MaterialAlertDialogBuilder(this).setCustomTitle(titleView).setMessage(message).setPositiveButton(getString(R.string.btn_install_feeder), DialogClickListener(this, guid, DialogClickListener.MODE_FEEDER_INSTALL_CONFIRMED)).setNegativeButton(android.R.string.cancel, DialogActionClickListener(this, 1)).create()
        dialog?.show()
        dialog?.let { d -> DialogUtils.fitDialogWidth(d) }
    }

    /**
     * Rechecks the warehouse setting and refreshes the list quietly when choosing a feeder.
     */
    override fun onResume() {
        super.onResume()
        refreshWarehouseState()
        if (state == State.WAIT_FEEDER) {
            loadFeeders(showSpinner = false)
        }
    }

    override fun processBarcode(barcode: String) {
        // When sendBarcode returns true the scan is not handled by this screen.
        if (sendBarcode(barcode)) return
        // Scans are refused while a confirm dialog is open or a request runs.
        if (dialog?.isShowing == true || requestInFlight) {
            showInfoState(getString(R.string.feeder_busy))
            return
        }
        when (state) {
            State.NO_WAREHOUSE -> {
                showInfoState(getString(R.string.feeder_no_warehouse))
            }
            State.WAIT_FEEDER -> {
                // A feeder barcode selects its feeder; otherwise the scan is tried as a reel whose
                // feeder is looked up in the cached list.
                val code = SessionBarcodes.extractFeederCode(barcode)
                if (code != null) { loadFeeder(code); return }
                // Without rawFallback an unparsed label is rejected here rather than treated as a
                // series id.
                val reelGuid = reelIdentifier(barcode, SessionBarcodes.knownSessionPrefixes, rawFallback = false)
                if (reelGuid == null) {
                    showInfoState(getString(R.string.feeder_hint_scan))
                    return
                }
                val cached = findFeederBySeries(feeders, reelGuid)
                if (cached != null) {
                    loadFeeder(cached.feederCode)
                    return
                }
                // If a load is already running the reel waits for it and may still get one more
                // refresh; otherwise a forced refresh starts and its result is final, so a reel
                // missing from both lists ends in the not-found toast.
                if (isLoadingFeeders) {
                    pendingScanCode = reelGuid
                    pendingFromRefresh = false
                    showInfoState(getString(R.string.feeder_list_loading))
                } else {
                    pendingScanCode = reelGuid
                    pendingFromRefresh = true
                    loadFeeders(showSpinner = true)
                }
            }
            State.WAIT_REEL -> {
                // In WAIT_REEL a feeder barcode switches to that feeder; a feeder prefix that
                // yields no code just repeats the hint.
                if (barcode.trim().lowercase(Locale.ROOT).startsWith("feeder:")) {
                    val feederCode = SessionBarcodes.extractFeederCode(barcode)
                    if (feederCode != null) loadFeeder(feederCode) else showInfoState(getString(R.string.feeder_hint_scan_coil))
                    return
                }
                // Here an unparsed label is sent as is, as a series id for the server to resolve.
                val code = reelIdentifier(barcode, SessionBarcodes.knownSessionPrefixes, rawFallback = true)
                if (code == null) {
                    showInfoState(getString(R.string.feeder_hint_scan_coil))
                    return
                }
                requestInFlight = true
                val service = apiClient.createService()
                service.getSeries(prefs.getDecryptedPref("user_token"), code, "").enqueue(object : Callback<SeriesDto> {
                    override fun onResponse(call: Call<SeriesDto>, response: Response<SeriesDto>) {
                        requestInFlight = false
                        val series = response.body()
                        // A failure, missing body or series without a guid leaves the screen in
                        // WAIT_REEL, so another reel can be scanned.
                        if (!response.isSuccessful || series == null || series.seriesGuid.isEmpty()) {
                            signalScanFeedback()
                            Toast.makeText(this@FeederInstallActivity, R.string.feeder_ui_reel_details_failed, Toast.LENGTH_SHORT).show()
                            return
                        }
                        val status = selectedFeederStatus
                        // Replacing needs both nomenclature guids present and equal after trimming
                        // and lowercasing, e.g. " AB1" matches "ab1"; an empty feeder accepts any
                        // reel.
                        if (status?.installed == true) {
                            val currentNomenclature = status.nomenclatureGuid?.trim()?.lowercase().orEmpty()
                            val candidateNomenclature = series.nomenclatureGuid?.trim()?.lowercase().orEmpty()
                            if (currentNomenclature.isEmpty() || candidateNomenclature.isEmpty() || currentNomenclature != candidateNomenclature) {
                                signalScanFeedback()
                                val currentName = status.nomenclatureName.orEmpty().ifBlank { getString(R.string.feeder_nom_unresolved) }
                                val candidateName = series.nomenclatureName.orEmpty().ifBlank { getString(R.string.feeder_nom_unresolved) }
                                Toast.makeText(this@FeederInstallActivity, getString(R.string.feeder_ui_wrong_reel_type, currentName, candidateName), Toast.LENGTH_LONG).show()
                                showInfoState(getString(R.string.feeder_hint_scan_coil))
                                return
                            }
                        }
                        // Picks the replace or install wording; both dialogs pass the new series
                        // guid to the positive button.
                        if (status?.installed == true) {
                            val replaceMessage = getString(R.string.feeder_ui_replace_message, coilLabel(status.nomenclatureName, status.seriesNumber, status.seriesExpiration), coilLabel(series.nomenclatureName, series.seriesNumber, series.seriesExpiration))
                            showConfirmDialog(getString(R.string.feeder_confirm_replace_title), replaceMessage, series.seriesGuid)
                        } else {
                            val installMessage = getString(R.string.feeder_ui_install_message, coilLabel(series.nomenclatureName, series.seriesNumber, series.seriesExpiration), feederCode)
                            showConfirmDialog(getString(R.string.feeder_confirm_install_title), installMessage, series.seriesGuid)
                        }
                    }
                    override fun onFailure(call: Call<SeriesDto>, t: Throwable) {
                        requestInFlight = false
                        signalScanFeedback()
                        Toast.makeText(this@FeederInstallActivity, DialogUtils.errorMessage(this@FeederInstallActivity, t), Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }

    /**
     * Every row field, including the meta view's visibility, is set on each call so reused views
     * keep nothing from another feeder.
     */
    private inner class FeederAdapter : BaseAdapter() {
        override fun getCount(): Int = feeders.size
        override fun getItem(position: Int): FeederListItemDto = feeders[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@FeederInstallActivity).inflate(R.layout.item_feeder, parent, false)
            val item = getItem(position)
            view.findViewById<TextView>(R.id.tvFeederCode).text = item.feederCode
            view.findViewById<TextView>(R.id.tvFeederCoil).text = if (item.installed) coilLabel(item.nomenclatureName, item.seriesNumber, item.seriesExpiration) else getString(R.string.feeder_ui_empty_state)
            val meta = listOf(item.installedAt, item.installedByName).filter { it.isNotEmpty() }.joinToString(" · ")
            view.findViewById<TextView>(R.id.tvFeederMeta).text = meta
            view.findViewById<TextView>(R.id.tvFeederMeta).visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE
            return view
        }
    }

    /**
     * Retries a queued reel scan after a list load: a hit calls loadFeeder, a first miss forces
     * one more load, and a miss after that refresh clears the queue and shows the not-found toast.
     */
    private fun resolvePendingScan() {
        val code = pendingScanCode
        if (code.isEmpty()) return
        // A state other than WAIT_FEEDER means a feeder was chosen meanwhile, so the queued scan
        // is dropped.
        if (state != State.WAIT_FEEDER) { pendingScanCode = ""; pendingFromRefresh = false; return }
        val cached = findFeederBySeries(feeders, code)
        if (cached != null) {
            val feederCode = cached.feederCode
            pendingScanCode = ""
            pendingFromRefresh = false
            loadFeeder(feederCode)
            return
        }
        if (!pendingFromRefresh) {
            pendingFromRefresh = true
            loadFeeders(showSpinner = true)
        } else {
            pendingScanCode = ""
            pendingFromRefresh = false
            signalScanFeedback()
            Toast.makeText(this, R.string.feeder_series_not_found, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Bindings and services are set up before refreshWarehouseState, which writes to binding, and
     * the first list load starts only when a warehouse is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFeederInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this); apiClient = ApiClient(prefs)
        binding.titleText.text = getString(R.string.feeder_ui_title)
        updateHeaderViews()
        binding.primaryButton.setOnClickListener(FeederInstallClickListener(this, 1))
        binding.secondaryButton.setOnClickListener(FeederInstallClickListener(this, 0))
        binding.feederList.adapter = FeederAdapter()
        // Taps are acted on only in WAIT_FEEDER.
        binding.feederList.setOnItemClickListener { _, _, position, _ ->
            if (state == State.WAIT_FEEDER) loadFeeder(feeders[position].feederCode)
        }
        refreshWarehouseState()
        if (state != State.NO_WAREHOUSE) loadFeeders(showSpinner = false)
    }

}
