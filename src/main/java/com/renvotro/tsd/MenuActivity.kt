/*
 * The main menu of the scanning app. onCreate takes the section from saved state or the intent,
 * records the warehouse, posts one MultiTaskRunnable of kind 1 per socket name and starts the
 * update check on a thread. showSection rebuilds the entry rows on section change, resume and
 * badge change, and entries builds them from prefs. Open sockets live in a map keyed by name:
 * refreshUi closes them on a warehouse change, and scheduleReconnect reopens them with growing
 * delays. pendingFlag, refreshSuppressed and cancelledByUser carry the update offer across
 * refreshMenu and checkForUpdate.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.prefs.BadgeCounter
import app.prefs.BadgeListener
import app.prefs.TabBadges
import app.prefs.TsdPrefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.scan.BaseScanActivity2
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import sync.SyncPayload
import util.FileUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The main menu of the chosen warehouse: one section at a time (the intent extra "section", an
 * R.id), picked by the tiles of the tab bar. Entries show the badge counts of BadgeCounter, which
 * the menu sockets refresh on every "*_update" frame.
 */
class MenuActivity : BaseScanActivity2(), BadgeListener {

    /** One entry of a section: its title, what a tap does, its badge count or on/off state. */
    class SectionAction(
        val title: String,
        private val action: () -> Unit,
        val count: () -> Int = SectionActionZero,
        val checked: (() -> Boolean)? = null,
    ) {
        /**
         * The action itself is private, so rows reach it only through this call.
         */
        fun onClick() = action()
    }

    /**
     * Lazy, so prefs and the client are built on first use, when the activity already has a
     * context.
     */
    val prefs by lazy { TsdPrefs(this) }
    val apiClient by lazy { ApiClient(prefs) }
    /**
     * Socket opens and reconnects are posted here; onDestroy removes everything still pending.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** Reconnect delay per socket name; a socket that opens starts again at 2 s. */
    val debounceDelays: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Keyed by the name connectWs derives from the path, so refreshUi and onDestroy can find and
     * close each socket.
     */
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    /** The warehouse that the sockets were opened for. */
    private var socketsWarehouse = ""

    /** A check by hand for updates is running. */
    var pendingFlag = false

    /** The update offer has been shown; a refresh of the menu offers it again only after a check by hand. */
    var refreshSuppressed = false

    /** The user has put the offered update off; it is not offered again on its own unless it is forced. */
    var cancelledByUser = false

    /**
     * Starts as a tile id; showSection in onCreate replaces it with a section id before any other
     * use.
     */
    private var currentSection = R.id.tab_home

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // Saved state wins over the intent extra. Either may hold a tile id, which showSection
        // maps; for example, tab_receiving becomes sectionReceipt.
        showSection(savedInstanceState?.getInt("section") ?: intent.getIntExtra("section", R.id.tab_home))
        // Recorded before the sockets open, so refreshUi reconnects only after an actual warehouse
        // change.
        socketsWarehouse = prefs.warehouseGuid
        for (name in SOCKET_NAMES) {
            // Posted rather than run inline, so the sockets open after onCreate returns.
            mainHandler.post(MultiTaskRunnable(this, 1, name))
        }
        // The update check runs on a plain background thread, off the main thread.
        Thread(UpdateCheckRunnable(this, 0)).start()
    }

    override fun onResume() {
        super.onResume()
        // refreshUi runs first, so a warehouse change is handled before the list is drawn.
        refreshUi()
        // Registered only while resumed, paired with the removal in onPause, so badge changes
        // never redraw a paused menu.
        BadgeCounter.listeners.add(this)
        // Redrawing here picks up changes made in screens opened from the menu, such as the
        // warehouse or printer.
        showSection(currentSection)
    }

    /** Another warehouse chosen meanwhile (a "store:" scan): the sockets open again for it. */
    override fun refreshUi() {
        super.refreshUi()
        if (socketsWarehouse == prefs.warehouseGuid) return
        // Updated before the sockets close, so any socket that reopens builds its URL with the new
        // warehouse guid. Close code 1000 is a normal closure.
        socketsWarehouse = prefs.warehouseGuid
        // An open socket reconnects when it has closed; one that the last warehouse's addressing left out opens now.
        for (name in SOCKET_NAMES) sockets.remove(name)?.close(1000, null) ?: mainHandler.post(MultiTaskRunnable(this, 1, name))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The section id is saved, not the tile id; showSection accepts either.
        outState.putInt("section", currentSection)
    }

    override fun onPause() {
        // Removed before super.onPause, mirroring the add in onResume.
        BadgeCounter.listeners.remove(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Drops pending socket opens and reconnects, so none of them runs after destroy.
        mainHandler.removeCallbacksAndMessages(null)
        // Each open socket is closed with normal code 1000 before the map is emptied.
        for (socket in sockets.values) socket.close(1000, null)
        sockets.clear()
        super.onDestroy()
    }

    /**
     * Any badge change redraws the whole section, which re-reads every count.
     */
    override fun onBadgesChanged(badges: TabBadges) = showSection(currentSection)

    /** Shows a section, given by its id or by the id of its tile, with its entries as they are now. */
    fun showSection(sectionId: Int) {
        // Tile ids map to their sections, and any other id is kept as it is. For example,
        // R.id.logo gives sectionCellTransfer, and sectionPrint stays sectionPrint.
        currentSection = TILE_SECTIONS[sectionId] ?: sectionId
        // Both tab_home and logo end up selected when sectionCellTransfer is current.
        for ((tile, section) in TILE_SECTIONS) findViewById<View>(tile)?.isSelected = section == currentSection
        val list = findViewById<LinearLayout>(R.id.menuEntries)
        // Rows are rebuilt from scratch, so counts and checked states are always read fresh.
        list.removeAllViews()
        for (entry in entries(currentSection)) {
            // An entry with a checked lambda becomes a CheckBox set from it; all others are plain
            // text rows, and both kinds go through SectionClickListener.
            val row = if (entry.checked != null) CheckBox(this).apply { isChecked = entry.checked.invoke() } else TextView(this)
            val count = entry.count()
            // The count shows only when positive: a count of 3 on "Receipt" gives "Receipt  (3)",
            // and 0 shows the bare title.
            row.text = if (count > 0) "${entry.title}  ($count)" else entry.title
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.title_size))
            // Padding values are raw pixels, not dp.
            row.setPadding(24, 28, 24, 28)
            row.setOnClickListener(SectionClickListener(entry, 0))
            list.addView(row)
        }
    }

    /** The entries of a section; some show only for an addressed or a production warehouse. */
    private fun entries(section: Int): List<SectionAction> {
        // Read once per rebuild; it decides which entries appear and which count assembly orders
        // show.
        val addressed = prefs.isWarehouseAddressed
        // entry returns null when the action is null, and listOfNotNull then drops it.
        fun entry(title: Int, action: (() -> Unit)?, count: () -> Int = SectionActionZero) =
            action?.let { SectionAction(getString(title), it, count) }
        fun toggle(title: Int, checked: () -> Boolean, action: () -> Unit) =
            SectionAction(getString(title), action, checked = checked)
        // sectionSettings has no branch of its own and lands in else, as does any unknown id.
        return when (section) {
            R.id.sectionReceipt -> listOfNotNull(
                entry(R.string.screen_receipt_orders, OpenReceiptOrders(this), ReceiptAddressedCount),
                if (addressed) entry(R.string.placement_orders_title, OpenPlacementOrders(this), ReceiptUnaddressedCount) else null,
            )
            // Assembly orders switch their count source between addressed and unaddressed
            // warehouses.
            R.id.sectionShipment -> listOfNotNull(
                if (addressed) entry(R.string.picking_orders_title, MenuSectionOpenPickingOrders(this), MenuSectionWarehouseCount) else null,
                entry(R.string.assembly_orders_title, OpenAssemblyOrders(this),
                    if (addressed) MenuSectionShipmentCount else ShipmentUnaddressedCount),
                entry(R.string.packing_list_title, OpenPackingList(this)),
                entry(R.string.pack_aggregation_title, OpenPackAggregation(this)),
                entry(R.string.ready_to_ship_title, OpenReadyToShipOrders(this)),
            )
            R.id.sectionInventory -> listOfNotNull(
                entry(R.string.title_inventory_docs, OpenInventoryDocuments(this), WarehouseCount),
                entry(R.string.inventory_cells_title, OpenCellInventory(this)),
            )
            // The two production entries appear only when prefs.isProduction() is true, ahead of
            // the common ones.
            R.id.sectionCellTransfer -> listOfNotNull(
                if (prefs.isProduction()) entry(R.string.stages_title, MenuSectionOpenProductionStages(this)) else null,
                if (prefs.isProduction()) entry(R.string.feeder_ui_title, MenuSectionOpenFeederInstall(this)) else null,
                entry(R.string.menu_move_cells_flow, OpenCellTransfer(this)),
                entry(R.string.resorting_title, OpenResorting(this)),
                entry(R.string.menu_topology, OpenTopology(this)),
                entry(R.string.menu_stock_report, OpenStockReport(this)),
                entry(R.string.menu_cell_report, OpenCellReport(this)),
                entry(R.string.menu_nomenclature_reference, OpenNomenclatureReference(this)),
                entry(R.string.title_series_search, OpenSeriesSearch(this)),
            )
            // The title gets a second line with the printer type and the IP, or the MAC when the
            // IP is empty, joined by a space.
            R.id.sectionPrint -> listOfNotNull(
                OpenPrinterSettings(this).let { SectionAction(getString(R.string.menu_printer_settings) + "\n" +
                    listOf(prefs.labelPrinterType, prefs.labelPrinterIp.ifEmpty { prefs.labelPrinterMac }).joinToString(" "), it) },
            )
            else -> listOfNotNull(
                toggle(R.string.menu_ask_copies, { prefs.isAskCopiesBeforePrint }, ToggleAskCopiesBeforePrint(this)),
                toggle(R.string.menu_ask_qty, { prefs.isAskQtyAfterScan }, ToggleAskQtyAfterScan(this)),
                toggle(R.string.menu_beep, { prefs.prefs.getBoolean("beep_on_scan", true) }, ToggleBeepOnScan(this)),
                toggle(R.string.menu_print_article, { prefs.isPrintArticleOnLabel }, TogglePrintArticleOnLabel(this)),
                toggle(R.string.menu_dark_theme, { prefs.prefs.getBoolean("dark_theme", false) }, ToggleDarkTheme(this)),
                entry(R.string.menu_print, MenuShowPrinterDialog(this)),
                entry(R.string.connection_settings_title, OpenConnectionSettings(this)),
                entry(R.string.provisioned_bases_title, OpenProvisionedBases(this)),
                entry(R.string.menu_login, OpenLogin(this)),
                entry(R.string.menu_warehouse, OpenWarehouse(this)),
                entry(R.string.menu_license, OpenLicense(this)),
                entry(R.string.menu_check_update, CheckForUpdate(this)),
                entry(R.string.menu_desktop_shortcut, AddDesktopShortcut(this)),
                entry(R.string.exit_title, ConfirmExit(this)),
            )
        }
    }

    /** Opens the menu's socket on a proxy path; a frame of [messageType] refreshes the badges. */
    fun connectWs(path: String, messageType: String) {
        // The leading slash is stripped, so "/receipt" becomes "receipt", matching SOCKET_NAMES.
        val name = path.removePrefix("/")
        // When ProxyWs.url yields null, no socket is opened or stored.
        val url = ProxyWs.url(prefs.serverUrl, path, mapOf("warehouse" to prefs.warehouseGuid),
            prefs.wsToken, prefs.wsProxyUrl, prefs.wsBaseId) ?: return
        val listener = MenuSocketListener(name, this, messageType)
        // Stored under its name, so refreshUi and onDestroy can close it later.
        sockets[name] = HttpClientFactory.wsClient(this).newWebSocket(Request.Builder().url(url).build(), listener)
    }

    /** Shows the current section again and offers an update that a check by hand has found. */
    fun refreshMenu() {
        // The section is redrawn even when the update offer is suppressed.
        showSection(currentSection)
        if (refreshSuppressed) return
        // A refresh that gets this far clears the put-off flag, so a non-forced update can be
        // offered again.
        cancelledByUser = false
        checkForUpdate()
    }

    /** Offers the update that the last check stored when it is newer than this app. */
    fun checkForUpdate() {
        // The manifest comes from the "update_latest_json" pref; a missing or unparsable value
        // ends here without an offer.
        val manifest = FileUtils.parseManifest(prefs.prefs.getString("update_latest_json", "") ?: "") ?: return
        // The installed version code is narrowed to Int to compare with the manifest's codes.
        val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0)).toInt()
        // For example, a manifest versionCode of 42 against an installed 42 offers nothing.
        if (manifest.versionCode <= installed) return
        // A forced update (this app is older than its minimum) is offered each time and cannot be put off.
        val forced = manifest.minVersionCode > installed
        // With installed 40, versionCode 42 and minVersionCode 41, the update is forced and
        // offered even after being put off; with minVersionCode 40, a put-off stops it.
        if (cancelledByUser && !forced) return
        refreshSuppressed = true
        // A forced dialog cannot be cancelled, and its negative button is labelled exit_confirm
        // instead of update_later.
        MaterialAlertDialogBuilder(this)
            .setTitle("v${manifest.versionName}")
            .setMessage(manifest.notes)
            .setCancelable(!forced)
            .setOnCancelListener(MenuCancelListener(this))
            .setPositiveButton(R.string.update_install, DialogActionListener(this, manifest, SyncPayload(manifest, forced), 2))
            .setNegativeButton(if (forced) R.string.exit_confirm else R.string.update_later, ExitDialogListener(this, if (forced) 0 else 1))
            .show()
    }

    /** Asks the launcher to pin a shortcut that starts the app. */
    fun addDesktopShortcut() {
        // Fixed id "menu", so a repeated request refers to the same shortcut.
        val shortcut = ShortcutInfoCompat.Builder(this, "menu")
            .setShortLabel(getString(R.string.app_name))
            .setIcon(IconCompat.createWithResource(this, R.drawable.logo77))
            .setIntent(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
            .build()
        // requestPinShortcut returns false when the launcher cannot pin; the result is not
        // checked, and the null callback asks for no confirmation.
        ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
    }

    companion object {
        /** The menu's sockets, by their proxy paths. */
        private val SOCKET_NAMES = arrayOf("receipt", "placement", "picking", "inventory", "orders")

        /** The section each tile of the tab bar shows. */
        private val TILE_SECTIONS = mapOf(
            R.id.tab_home to R.id.sectionCellTransfer,
            R.id.logo to R.id.sectionCellTransfer,
            R.id.tab_receiving to R.id.sectionReceipt,
            R.id.tab_scan to R.id.sectionShipment,
            R.id.tab_placement to R.id.sectionInventory,
            R.id.tab_profile to R.id.sectionSettings,
        )

        /** Starts a screen of the menu, which marks the tile of the section it was opened from. */
        fun openActivity(activity: MenuActivity, cls: Class<*>) {
            val intent = Intent(activity, cls)
            // The first tile in map order is used, so sectionCellTransfer is marked by tab_home,
            // not logo; a section without a tile adds no extra.
            TILE_SECTIONS.entries.firstOrNull { it.value == activity.currentSection }?.let { intent.putExtra("active_tab", it.key) }
            activity.startActivity(intent)
        }

        /** Opens a menu socket again after it failed or closed; each failure in a row doubles the wait, up to 30 s. */
        fun scheduleReconnect(activity: MenuActivity, name: String) {
            // Waits grow 2, 4, 8, 16, then 30 s, because the stored 32 s is capped to 30 s.
            val delay = activity.debounceDelays[name] ?: 2_000L
            activity.debounceDelays[name] = (delay * 2).coerceAtMost(30_000L)
            // Reopens through the same MultiTaskRunnable of kind 1 that onCreate posts.
            activity.mainHandler.postDelayed(MultiTaskRunnable(activity, 1, name), delay)
        }
    }
}
