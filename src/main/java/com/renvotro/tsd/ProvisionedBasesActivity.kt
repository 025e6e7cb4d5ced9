/*
 * Lists the provisioned server bases kept in preferences and badges the one whose URL matches the
 * configured server. Each refresh first stores the current configuration as a provisioned base if
 * its URL is not yet stored. It then reloads the list, redraws the inner adapter and switches
 * between the list and an empty-state message. Refresh runs in onCreate and in every onResume, so
 * bases saved elsewhere appear when the screen returns.
 */
package com.renvotro.tsd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.renvotro.tsd.scan.BaseScanActivity2
import com.renvotro.tsd.ui.TsdStateView
import app.printer.PrinterCompat
import app.prefs.ProvisionedBase
import app.prefs.TsdPrefs
import app.prefs.UrlUtils
import widgets.ProvisionedBasesBinding
import widgets.ToolbarBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProvisionedBasesActivity : BaseScanActivity2() {

    /**
     * The adapter reads bases on every call, so replacing bases must be followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private val adapter = BasesAdapter()
    private lateinit var prefs: TsdPrefs
    private lateinit var binding: ProvisionedBasesBinding
    var bases: List<ProvisionedBase> = emptyList()
    /**
     * PrintProvisionLabelCallback clears this on both success and error.
     */
    var printing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_provisioned_bases, null, false)
        // Fails with the resource name of any required child view that the layout lacks.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        val toolbar = ViewBindings.findChildViewById<View>(root, R.id.toolbar) ?: missingView(R.id.toolbar)
        ToolbarBinding.bind(toolbar)
        val list = ViewBindings.findChildViewById<ListView>(root, R.id.list) ?: missingView(R.id.list)
        val state = ViewBindings.findChildViewById<TsdStateView>(root, R.id.state) ?: missingView(R.id.state)
        val title = ViewBindings.findChildViewById<TextView>(root, R.id.title) ?: missingView(R.id.title)
        val layout = root as LinearLayout
        binding = ProvisionedBasesBinding(layout, list, state, title)
        setContentView(layout)
        prefs = TsdPrefs(this)

        binding.title.text = getString(R.string.provisioned_bases_title)
        updateHeaderViews()

        binding.list.adapter = adapter
        binding.list.onItemClickListener = ItemClickRouter(this, 4)
        refreshBases()
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreate, so a fresh start refreshes twice; the second pass finds the
        // current base already stored and only reloads.
        refreshBases()
    }

    private fun refreshBases() {
        val prefs = prefs
        val nowMs = System.currentTimeMillis()

        // Автосохранение текущей base как provisioned, если ещё не сохранена
        val cfgUrl = prefs.serverUrl
        // Auto-save needs both a server URL and a non-blank decrypted provisioning key; if either
        // is blank, only the stored list is shown.
        if (cfgUrl.isNotBlank() && prefs.getDecryptedPref("provisioning_key").isNotBlank()) {
            val existing = PrinterCompat.loadProvisionedBases(prefs)
            val cfgKey = prefs.getDecryptedPref("provisioning_key")
            val cfgWsToken = prefs.wsToken
            val cfgWsPort = prefs.wsProxyUrl
            val cfgBase = prefs.wsBaseId
            if (cfgKey.isNotBlank()) {
                val normalizedUrl = UrlUtils.normalizeLowercase(cfgUrl)
                // Matching is by normalized URL only, so an entry already stored for this server
                // keeps its old key, token and lastUsedMs.
                val already = existing.any {
                    UrlUtils.normalizeLowercase(it.url) == normalizedUrl
                }
                if (!already) {
                    // The new entry is stamped with nowMs, which its row later shows through
                    // formatTimestamp.
                    val toSave = UrlUtils.upsertProvisioned(
                        existing,
                        ProvisionedBase(
                            cfgUrl,
                            cfgKey,
                            cfgWsToken,
                            cfgWsPort,
                            cfgBase,
                            nowMs
                        )
                    )
                    // save
                    PrinterCompat.persistProvisionedBases(prefs, toSave)
                }
            }
        }

        // The list is reloaded from storage rather than taken from toSave, so it shows what was
        // actually persisted.
        bases = PrinterCompat.loadProvisionedBases(prefs)
        adapter.notifyDataSetChanged()
        // An empty list hides the ListView and shows the title and hint; a non-empty list does the
        // reverse.
        if (bases.isEmpty()) {
            val title = getString(R.string.provisioned_empty)
            val hint = getString(R.string.provisioned_bases_hint)
            binding.list.visibility = View.GONE
            binding.state.showInfo(title, hint)
        } else {
            binding.state.hide()
            binding.list.visibility = View.VISIBLE
        }
    }

    private inner class BasesAdapter : BaseAdapter() {
        override fun getCount(): Int = bases.size
        override fun getItem(position: Int): ProvisionedBase = bases[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(this@ProvisionedBasesActivity)
                .inflate(R.layout.item_provisioned_base, parent, false)
            val base = bases[position]

            view.findViewById<TextView>(R.id.baseName).text =
                UrlUtils.resolveBaseSegment(base.url, base.base)
            view.findViewById<TextView>(R.id.baseUrl).text = base.url
            view.findViewById<TextView>(R.id.baseDate).text = formatTimestamp(base.lastUsedMs)

            // Highlight current
            val currentBadge = view.findViewById<TextView>(R.id.currentBadge)
            // Both URLs are normalized as in refreshBases, so the badge uses the same matching as
            // auto-save.
            val storedUrl = UrlUtils.normalizeLowercase(base.url)
            val currentUrl = UrlUtils.normalizeLowercase(prefs.serverUrl)
            if (storedUrl == currentUrl) {
                currentBadge.text = getString(R.string.current_base)
                currentBadge.setTextColor(ContextCompat.getColor(this@ProvisionedBasesActivity, R.color.accent_info))
                currentBadge.visibility = View.VISIBLE
            } else {
                // A recycled row may still carry the badge of the current base, so its text is
                // cleared and the badge is hidden.
                currentBadge.text = ""
                currentBadge.visibility = View.GONE
            }

            return view
        }
    }

    private fun formatTimestamp(ms: Long): String {
        // A zero or negative timestamp shows as an empty date, not the epoch.
        if (ms <= 0) return ""
        return DATE_FORMAT.format(Date(ms))
    }

    companion object {
        /**
         * One formatter is shared by all rows: two-digit day and month, four-digit year and
         * 24-hour time, in the Russian locale.
         */
        val DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))
    }
}
