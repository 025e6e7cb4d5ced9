/*
 * Runs the picking of one order on a scan terminal. It loads the order, first from a cached copy
 * and then from the server, turns its items into PickingLine rows and shows them through
 * PickingLineAdapter. Each scan raises a row's count, through a small state machine: cell first,
 * then goods, unless the order has no addressing. Local counts, series reassignments and the order
 * itself are kept in preferences, so a reload restores them, and a row that reaches its limit is
 * posted to the server. A WebSocket watches the order and either refreshes progress or ends the
 * session once the order leaves work; the one-way `taken` flag then stops scans, refreshes and
 * reconnects.
 */
package com.renvotro.tsd

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.NomenclatureDto
import com.renvotro.tsd.net.OperationItem
import com.renvotro.tsd.net.PickingItemDto
import com.renvotro.tsd.net.PickingOrderDto
import com.renvotro.tsd.net.PickingPlacesRequest
import com.renvotro.tsd.net.PickingPlacesResponse
import com.renvotro.tsd.net.PickingRequest
import com.renvotro.tsd.net.ProxyWs
import com.renvotro.tsd.net.SeriesDto
import com.renvotro.tsd.net.httpPingIntervalSeconds
import com.renvotro.tsd.scan.BaseScanActivity2
import databinding.ActivityPickingItemsBinding
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.scan.input.DialogUtils
import app.scan.input.LineRef
import app.scan.input.Position
import app.scan.input.SeriesEntry
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.printer2.TsplBuilder
import app.prefs.AppPreferences
import java.util.IdentityHashMap
import java.util.Locale

class PickingItemsActivity : BaseScanActivity2() {
    /**
     * WAIT_CELL is set by applyOrder when the order uses addressing. WAIT_NOMENCLATURE follows a
     * cell scan. SCAN_NOMENCLATURE is used when addressMode is "none", and in that state awaitCell
     * never asks for a cell.
     */
    enum class PickingState { SCAN_NOMENCLATURE, WAIT_CELL, WAIT_NOMENCLATURE }

    internal lateinit var binding: ActivityPickingItemsBinding
    internal lateinit var prefs: AppPreferences
    internal lateinit var apiClient: ApiClient
    internal lateinit var adapter: PickingLineAdapter
    /**
     * Set only through setLoading. While true, processBarcode drops ordinary scans and
     * updateConfirmButton keeps the button disabled.
     */
    @JvmField internal var loading = false
    /**
     * Set by finishPicking; once true, the confirm button is enabled whatever the picked limits
     * say.
     */
    internal var finished = false
    internal var paused = false
    /**
     * Read by updateConfirmButton, and it also suppresses the "finished by someone else" path in
     * handlePickingUpdate.
     */
    internal var blocked = false
    internal var printPending = false
    /**
     * Set by showSeriesDialog; while true, processBarcode sends every non-admin scan to the series
     * dialog instead of the normal flow.
     */
    internal var seriesInputShown = false
    internal var seriesDialog: AlertDialog? = null
    internal var seriesInput: EditText? = null
    /**
     * The nomenclature the open series dialog belongs to; processBarcode resolves scanned series
     * against it.
     */
    internal var pendingNomenclature: NomenclatureDto? = null
    internal var socketSubscription: WebSocket? = null
    /**
     * One-way flag set by finishPicking or handleTakenByOther. After it is set, scans are refused
     * and no refresh or reconnect is started.
     */
    internal var taken = false
    /**
     * All rows of the order, in the order applyOrder built them plus rows added per series.
     * Several rows can share one PickingItemDto object, and the adapter shows only a filtered
     * copy.
     */
    internal val lines = mutableListOf<PickingLine>()
    internal var orderGuid = ""
    internal var orderTitle = ""
    internal var clientOrderNumber = ""
    internal var clientOrderComment = ""
    /**
     * Keyed "nomenclature|characteristic|cell|server series GUID", with the series the user chose
     * instead. It is mirrored per order under the "picking_series_reassign" preference, so
     * applyOrder can reapply it after a reload.
     */
    internal val seriesReassign = mutableMapOf<String, SeriesEntry>()
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Doubled by each scheduleReconnect and capped at 30000, so the delays run 2000, 4000, 8000,
     * 16000, then 30000 ms.
     */
    internal var retryDelayMs = 2000L
    /**
     * A negative value means no baseline yet: the first in-work update only records the totals and
     * does not trigger a refresh.
     */
    internal var lastPicked = -1.0
    internal var lastPickedPositions = -1
    internal var state = PickingState.SCAN_NOMENCLATURE
    internal var currentCell = ""

    /**
     * One screen row. `picked` is this user's count and `dirty` marks a count changed locally,
     * which applyOrder keeps across reloads. The series fields override the dto's series only when
     * seriesGuid is non-empty.
     */
    class PickingLine(
        var dto: PickingItemDto,
        var picked: Double,
        var showCell: Boolean = true,
        var seriesGuid: String = "",
        var seriesNumber: String = "",
        var seriesExpiration: String = "",
        var dirty: Boolean = false,
    ) {
        /**
         * Shortens the cell prefix: "Ячейка A-1" becomes "Я: A-1", since substring(7) drops
         * exactly the seven characters of "Ячейка ".
         */
        private fun shortCellName(name: String): String =
            if (name.startsWith("Ячейка ")) "Я: " + name.substring(7) else name

        /**
         * The server total plus only the part of the local count above what the server already
         * credits to this user, capped at the required quantity. With quantity 10, quantityPicked
         * 6, quantityPickedByMe 2 and picked 5, the result is 6 + 3 = 9; with picked 1 the excess
         * clamps to 0 and the result stays 6.
         */
        fun combinedPicked(): Double {
            val total = dto.quantityPicked + (picked - dto.quantityPickedByMe)
                .coerceAtLeast(0.0)
            return if (total > dto.quantity) dto.quantity else total
        }

        /**
         * Plain-text form "name [characteristic] / cells (series)". It is used as a dialog title
         * and as the adapter's fallback text when no spans are needed.
         */
        val displayName: String
            get() = buildString {
                append(dto.nomenclatureName)
                if (dto.characteristic.isNotEmpty()) {
                    append(" [").append(dto.characteristic).append("]")
                }
                if (showCell) {
                    val s = cellTokens().joinToString(", ", transform = PickingLineCellName)
                    if (s.isNotEmpty()) append(" / ").append(s)
                }
                val s = seriesLabel()
                if (s.isNotEmpty()) append(" (").append(s).append(")")
            }

        /**
         * A null qty means the cell carries no quantity, so cellsRender prints only its name.
         */
        data class CellTok(val name: String, val qty: Double?)

        /**
         * Prefers the multi-cell list and falls back to the single `cell` field; both empty gives
         * no tokens.
         */
        fun cellTokens(): List<CellTok> =
            if (dto.cells.isNotEmpty()) {
                dto.cells.map { cell ->
                    CellTok(
                        shortCellName(cell.cellName),
                        if (cell.hasQuantity) cell.quantity else null
                    )
                }
            } else if (dto.cell.isNotEmpty()) {
                listOf(CellTok(shortCellName(dto.cell), null))
            } else {
                emptyList()
            }

        fun cellsRender(): Pair<String, List<IntRange>> {
            val sb = StringBuilder()
            val nums = mutableListOf<IntRange>()
            for ((i, t) in cellTokens().withIndex()) {
                if (i > 0) sb.append("\n")
                sb.append(t.name)
                if (t.qty != null) {
                    val start = sb.length
                    sb.append("\u00a0(").append(formatQty(t.qty)).append(")")
                    nums.add(start until sb.length)
                }
            }
            return Pair(sb.toString(), nums)
        }

        /**
         * The row's own series wins only when seriesGuid is set; otherwise the dto's series is
         * shown. Number N and expiry E give "N · E"; if only one of them is present, that one is
         * returned alone.
         */
        fun seriesLabel(): String {
            val useLine = seriesGuid.isNotEmpty()
            val number = if (useLine) seriesNumber else dto.seriesNumber
            val exp = if (useLine) seriesExpiration else dto.seriesExpiration
            return if (number.isNotEmpty() && exp.isNotEmpty()) {
                "$number · $exp"
            } else number.ifEmpty { exp }
        }

        /**
         * This user's ceiling: quantity 10, with others having picked 4, gives 6. It never goes
         * below 0.
         */
        fun myMax(): Double = (dto.quantity - othersPicked()).coerceAtLeast(0.0)

        /**
         * Server total minus the share credited to this user: quantityPicked 6 with 2 by me gives
         * 4.
         */
        fun othersPicked(): Double =
            (dto.quantityPicked - dto.quantityPickedByMe).coerceAtLeast(0.0)

        /**
         * Empty when nobody has a positive quantity, or when the only picker is the current user
         * (GUIDs compared ignoring case). Otherwise the names are wrapped in the picking_picked_by
         * string.
         */
        fun teamLabel(context: Context, myGuid: String): String {
            val others = dto.pickedBy.filter { it.quantity > 0.0 }
            if (others.isEmpty()) return ""
            if (others.size == 1 && others[0].userGuid.isNotEmpty()
                && others[0].userGuid.equals(myGuid, ignoreCase = true)
            ) {
                return ""
            }
            val names = others.joinToString(", ", transform = PickingLineTeamLabel(myGuid, context))
            return context.getString(R.string.picking_picked_by, names)
        }

        /**
         * Builds the item for postPicking. The last argument carries the server's series GUID only
         * when this row has switched to a different series, so the server can replace it;
         * otherwise it is empty.
         */
        fun toOperationItem(): OperationItem = OperationItem(
            dto.nomenclatureGuid,
            dto.characteristicGuid,
            picked,
            seriesGuid,
            seriesNumber,
            seriesExpiration,
            dto.cellGuid,
            "",
            if (dto.seriesGuid.isNotEmpty()
                && seriesGuid.isNotEmpty() && !DialogUtils.guidsEqual(
                    seriesGuid,
                    dto.seriesGuid
                )
            ) dto.seriesGuid else ""
        )

        companion object {
            // Drops a zero fraction: 3.0 gives "3", while 2.5 stays "2.5".
            fun formatQty(q: Double): String {
                val l = q.toLong()
                return if (q == l.toDouble()) l.toString() else q.toString()
            }
        }
    }

    /**
     * The ArrayList passed to the superclass stays empty. getCount, getItem and getView all read
     * `displayed` instead, so rows change only through replace.
     */
    class PickingLineAdapter(
        context: Context, items: List<PickingLine>, private val myGuid: String,
        private val qtyColWidthDp: Int = 56,
    ) : ArrayAdapter<PickingLine>(context, R.layout.item_picking_line, ArrayList<PickingLine>()) {
        /**
         * Starts as the activity's own list; after the first replace it is the filtered copy built
         * by applyFilter.
         */
        private var displayed: List<PickingLine> = items

        override fun getCount(): Int = displayed.size

        override fun getItem(position: Int): PickingLine? = displayed.getOrNull(position)

        fun replace(items: List<PickingLine>) {
            displayed = items
            notifyDataSetChanged()
        }

        /**
         * Builds the row's name as styled text: cells on their own text line in the cell colour
         * with bold quantities, a muted series suffix when a series label exists, and an optional
         * smaller team line.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.item_picking_line, parent, false)
            val line = displayed[position]
            val nameText = view.findViewById<TextView>(R.id.nameText)
            // Converts the quantity column width from dp to pixels: 56 dp at density 2.0 gives 112
            // px for both quantity columns.
            val colW = (qtyColWidthDp * context.resources.displayMetrics.density).toInt()
            view.findViewById<TextView>(R.id.requiredText).layoutParams.width = colW
            view.findViewById<TextView>(R.id.pickedText).layoutParams.width = colW
            val mutedColor = ContextCompat.getColor(context, 2131034776)
            val cellColor = ContextCompat.getColor(context, 2131034203)
            val seriesColor = ContextCompat.getColor(context, 2131034754)
            val teamColor = ContextCompat.getColor(context, 2131034782)
            val seriesLabel = line.seriesLabel()
            if (seriesLabel.isNotEmpty()) {
                val name = line.dto.nomenclatureName
                val char =
                    if (line.dto.characteristic.isEmpty()) "" else " [${line.dto.characteristic}]"
                val (cellsText, numRanges) = if (line.showCell) line.cellsRender()
                else Pair("", emptyList<IntRange>())
                val sep = if (cellsText.isNotEmpty()) "\n" else ""
                val suffix = " ($seriesLabel)"
                val sb = SpannableStringBuilder(name + char + sep + cellsText + suffix)
                // Offsets are sums of the piece lengths, so they must follow the same order as the
                // concatenation above; changing either one alone misplaces the spans.
                val suffixStart = name.length + char.length + sep.length + cellsText.length
                sb.setSpan(
                    ForegroundColorSpan(mutedColor), suffixStart, suffixStart + suffix.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                if (cellsText.isNotEmpty()) {
                    val cellsStart = name.length + char.length + sep.length
                    // The cell colour starts right after the characteristic, so it also covers the
                    // newline separator.
                    sb.setSpan(
                        ForegroundColorSpan(cellColor), name.length + char.length,
                        cellsStart + cellsText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The ranges are relative to cellsText, so they are shifted by cellsStart;
                    // last + 1 is needed because span ends are exclusive.
                    for (r in numRanges) {
                        sb.setSpan(
                            ForegroundColorSpan(seriesColor), cellsStart + r.first,
                            cellsStart + r.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        sb.setSpan(
                            StyleSpan(android.graphics.Typeface.BOLD),
                            cellsStart + r.first, cellsStart + r.last + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                nameText.text = sb
            } else {
                val name = line.dto.nomenclatureName
                val char =
                    if (line.dto.characteristic.isEmpty()) "" else " [${line.dto.characteristic}]"
                val (cellsText, numRanges) = if (line.showCell) line.cellsRender()
                else Pair("", emptyList<IntRange>())
                val sep = if (cellsText.isNotEmpty()) "\n" else ""
                if (cellsText.isNotEmpty()) {
                    val sb = SpannableStringBuilder(name + char + sep + cellsText)
                    val cellsStart = name.length + char.length + sep.length
                    sb.setSpan(
                        ForegroundColorSpan(cellColor), name.length + char.length,
                        cellsStart + cellsText.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    for (r in numRanges) {
                        sb.setSpan(
                            ForegroundColorSpan(seriesColor), cellsStart + r.first,
                            cellsStart + r.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        sb.setSpan(
                            StyleSpan(android.graphics.Typeface.BOLD),
                            cellsStart + r.first, cellsStart + r.last + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    nameText.text = sb
                } else {
                    // Reached only when there is no cell text and no series label, so displayName
                    // adds nothing beyond the name and characteristic here.
                    nameText.text = line.displayName
                }
            }
            val team = line.teamLabel(context, myGuid)
            if (team.isNotEmpty()) {
                // Copying nameText.text keeps any spans already set, and the team line is appended
                // on its own text line at 82% size.
                val teamBuilder = SpannableStringBuilder(nameText.text)
                teamBuilder.append("\n")
                val tStart = teamBuilder.length
                teamBuilder.append(team)
                teamBuilder.setSpan(
                    RelativeSizeSpan(0.82f), tStart, teamBuilder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                teamBuilder.setSpan(
                    ForegroundColorSpan(teamColor), tStart, teamBuilder.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                nameText.text = teamBuilder
            }
            // Shows the required quantity against combinedPicked, which includes other pickers,
            // rather than this user's own count.
            view.findViewById<TextView>(R.id.requiredText).text =
                PickingLine.formatQty(line.dto.quantity)
            (view.findViewById<TextView>(R.id.pickedText)).text =
                PickingLine.formatQty(line.combinedPicked())
            return view
        }

        companion object {
            fun matchesPickedFilter(line: PickingLine, onlyNotFull: Boolean): Boolean {
                if (!onlyNotFull) return true
                return !isFullyPicked(line.combinedPicked(), line.dto.quantity)
            }

            /**
             * The 0.001 tolerance absorbs floating-point drift: picked 9.9995 of 10 counts as
             * full.
             */
            fun isFullyPicked(picked: Double, required: Double): Boolean = picked + 0.001 >= required
        }
    }

    /**
     * The persisted form of one row's count, keyed by lineKey.
     */
    data class CachedPick(val key: String, val picked: Double)

    /**
     * Rebuilds the visible list from `lines` on every call and then rechecks the confirm button,
     * since limits depend on the counts.
     */
    fun applyFilter() {
        val onlyNotFull = binding.pickedFilter.isChecked
        val visible = lines.filter { line ->
            PickingLineAdapter.matchesPickedFilter(line, onlyNotFull)
        }
        adapter.replace(visible)
        updateConfirmButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPickingItemsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // prefs and apiClient must exist before anything below reads them, including the adapter
        // and loadOrder.
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)
        orderGuid = intent.getStringExtra("order_guid") ?: ""
        orderTitle = intent.getStringExtra("order_title") ?: ""
        binding.orderLabel.text = getString(2131690040, orderTitle)
        binding.orderLabel.isClickable = true
        // Gives the clickable order label the theme's selectable background when the attribute
        // resolves.
        val attrs = TypedValue()
        if (theme.resolveAttribute(
                android.R.attr.selectableItemBackground,
                attrs, true
            )
        ) binding.orderLabel.setBackgroundResource(attrs.resourceId)
        binding.orderLabel.setOnClickListener { showFullOrderNumberDialog() }
        binding.orderLabel.post { binding.orderLabel.isSelected = true }
        updateHeaderViews()
        binding.confirmButton.text = getString(2131690036)
        // The user GUID lets teamLabel hide the team line when only this user has picked.
        adapter = PickingLineAdapter(this, lines, prefs.userGuid)
        binding.listView.adapter = adapter
        updateConfirmButton()
        binding.pickedFilter.visibility = View.VISIBLE
        binding.pickedFilter.contentDescription = getString(2131690006)
        binding.pickedFilter.setOnClickListener(PickingItemsClickListener(this, 1))
        binding.listView.onItemClickListener = ItemClickRouter(this, 12)
        binding.confirmButton.setOnClickListener(PickingItemsClickListener(this, 2))
        // Reassignments are read before loadOrder because applyOrder uses them to rebuild rows.
        // The stored shape is {orderGuid: {key: {"g","n","e"}}}, and any parse error leaves the
        // map empty.
        seriesReassign.clear()
        try {
            val gson = apiClient.gson
            val all = gson.fromJson(
                prefs.prefs.getString("picking_series_reassign", "{}") ?: "", JsonObject::class.java
            )
            val obj = all?.getAsJsonObject(orderGuid)
            if (obj != null) for ((ck, value) in obj.entrySet()) {
                val o = value.asJsonObject
                seriesReassign[ck] = SeriesEntry(
                    o.get("g").asString,
                    o.get("n").asString,
                    o.get("e").asString
                )
            }
        } catch (ignored: Exception) {
        }
        loadOrder()
        connectWebSocket()
    }

    /**
     * Closing with code 1000 drops the subscription. removeCallbacksAndMessages(null) also cancels
     * any pending reconnect posted by scheduleReconnect.
     */
    override fun onPause() {
        super.onPause()
        socketSubscription?.close(1000, "onPause")
        socketSubscription = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Reconnects only if there is no live socket and the order has not been taken or finished.
        if (socketSubscription == null && !taken) connectWebSocket()
    }

    // false — отмена, "client_order" — одно место, иначе запрашиваем число мест
    internal fun handleFinishChoice(confirmed: Boolean?, mode: String?) {
        when {
            confirmed == false -> {}
            mode == "client_order" -> createPlacesAndPrint(1)
            else -> showQuantityDialog()
        }
    }

    internal fun showQuantityDialog() {
        val input = EditText(this)
        // Without the signed flag the field takes digits only. DialogClickListener accepts 1 to
        // 999 and reopens the dialog otherwise.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setText("1")
        input.setSelection(input.text.length)
        input.requestFocus()
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(2131690024).setMessage(2131690019)
            .setView(input).setPositiveButton(2131690013, DialogClickListener(input, this, DialogClickListener.MODE_PRINT_QUANTITY))
            .setNegativeButton(2131690023, null).create()
        // Keeps the keyboard open as soon as the dialog appears, so the count can be typed at
        // once.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    /**
     * Puts the confirm button into its loading state; PlacesCallback gets the server's answer to
     * the places request.
     */
    internal fun createPlacesAndPrint(places: Int) {
        setButtonLoading(binding.confirmButton, true)
        apiClient.createService().postPickingPlaces(
            prefs.getDecryptedPref("user_token"),
            PickingPlacesRequest(orderGuid, places)
        ).enqueue(PlacesCallback(this))
    }

    /**
     * Client order number A-15 with comment "urgent" gives "№ A-15 · urgent"; without a comment,
     * only the number is returned.
     */
    internal fun clientOrderSummary(): String = if (clientOrderComment.isNotEmpty())
        "№ $clientOrderNumber · $clientOrderComment" else clientOrderNumber

    /**
     * The first item asks for a single place; the second leads to showQuantityDialog through
     * handleFinishChoice, and Cancel does nothing.
     */
    internal fun showFinishDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(orderTitle)
            .setItems(
                arrayOf(
                    getString(R.string.picking_print_all),
                    getString(R.string.picking_print_placed)
                )
            ) { _, which ->
                handleFinishChoice(true, if (which == 0) "client_order" else "")
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> handleFinishChoice(false, "") }
            .show()
    }

    /**
     * Hides the state view whichever value is passed, then recomputes the confirm button.
     */
    internal fun setLoading(value: Boolean) {
        loading = value
        binding.stateView.hide(); updateConfirmButton()
    }

    /**
     * Besides loading and blocked, the button needs one of three things: the session finished, the
     * order taken, or the grouped counts within the limits checked by DialogUtils.
     */
    internal fun updateConfirmButton() {
        binding.confirmButton.isEnabled = !loading && !blocked &&
                (finished || taken || DialogUtils.isWithinLimits(ArrayList(buildPickedGroups())))
    }

    /**
     * Groups rows by dto identity, so the extra series rows created for one item fall in the same
     * Position. In each group, the first row whose series matches the item's own series (or both
     * are empty) supplies itemQty, and every other row goes to seriesQty. With an item on series S
     * and rows S=2 and T=3, this gives itemQty 2 and seriesQty [3].
     */
    internal fun buildPickedGroups(): List<Position> {
        val itemOrder = IdentityHashMap<PickingItemDto, MutableList<PickingLine>>()
        for (line in lines) itemOrder.getOrPut(line.dto) { mutableListOf() }.add(line)
        return itemOrder.entries.map { (itemDto, group) ->
            var itemQty = 0.0
            val seriesQty = arrayListOf<Double>()
            var itemAssigned = false
            for (line in group) {
                if (((line.seriesGuid.isEmpty() && itemDto.seriesGuid.isEmpty())
                            || matchesCode(line.seriesGuid, itemDto.seriesGuid)) && !itemAssigned
                ) {
                    itemQty = line.picked; itemAssigned = true
                } else seriesQty.add(line.picked)
            }
            Position(
                itemDto.quantity, itemDto.quantityPicked,
                itemDto.quantityPickedByMe, itemQty, seriesQty
            )
        }
    }

    /**
     * Needs a warehouse, and ProxyWs.url may return null; in either case no socket is opened. The
     * client pings every 15 seconds.
     */
    internal fun connectWebSocket() {
        val warehouse = prefs.warehouseGuid
        if (warehouse.isEmpty()) return
        val url = ProxyWs.url(
            prefs.serverUrl, "/picking",
            mapOf("warehouse" to warehouse), prefs.wsToken, prefs.wsProxyUrl,
            prefs.wsBaseId
        )
            ?: return
        val client = HttpClientFactory.wsBuilder(this).httpPingIntervalSeconds(15).build()
        socketSubscription = client.newWebSocket(
            Request.Builder().url(url).build(), PickingWebSocketListener(this))
    }

    /**
     * Clears the dead subscription first, so onResume can also reconnect. Nothing is scheduled
     * once the activity is finishing or the order is taken.
     */
    internal fun scheduleReconnect() {
        socketSubscription = null
        if (!isFinishing && !taken) {
            handler.postDelayed(
                {
                    connectWebSocket()
                }, retryDelayMs
            ); retryDelayMs = minOf(retryDelayMs * 2, 30000L)
        }
    }

    /**
     * Expects {"type":"picking_update","items":[...]} and picks the entry whose order_guid
     * matches, ignoring case. For an in-work order, a missing total becomes -1. The first update
     * only sets the baseline, and later ones refresh only when a total changes: 5/2, then 5/2
     * again, then 6/3 gives one refresh. Any malformed message is ignored.
     */
    internal fun handlePickingUpdate(text: String) {
        try {
            val root = JsonParser.parseString(text)
            if (root !is JsonObject) return
            if (root.get("type")?.asString != "picking_update") return
            val items = root.getAsJsonArray("items") ?: return
            var update: JsonObject? = null
            for (e in items) {
                if (e !is JsonObject) continue
                if (e.get("order_guid")?.asString?.equals(orderGuid, ignoreCase = true) == true) {
                    update = e; break
                }
            }
            val status = update?.get("status")?.asString
            val inWork = isPickedStatus(status ?: "")
            if (update != null && inWork) {
                val pickedElement = update.get("picked_quantity_total")
                val picked = if (pickedElement is JsonPrimitive) pickedElement.asDouble else -1.0
                val positionsElement = update.get("picked_positions_total")
                val positions = if (positionsElement is JsonPrimitive) positionsElement.asInt else -1
                if (lastPicked < 0) {
                    lastPicked = picked; lastPickedPositions = positions; return
                }
                if (picked == lastPicked && positions == lastPickedPositions) return
                lastPicked = picked; lastPickedPositions = positions
                // UI work and the network refresh are posted with runOnUiThread, so the socket's
                // callback thread never touches views.
                if (!finished && !taken) runOnUiThread { refreshProgress() }
                return
            }
            // Заказа нет в работе — его завершил кто-то другой
            if (!finished && !taken && !blocked) runOnUiThread { finishPicking(true) }
        } catch (ignored: Exception) {
        }
    }

    // Завершение работы с заказом: выполняется ровно один раз
    internal fun finishPicking(byOther: Boolean) {
        // Setting taken first makes later calls and socket messages return early. The socket is
        // closed so no further updates arrive, and the final loadOrder shows the server's end
        // state.
        if (taken || finished) return
        taken = true
        socketSubscription?.close(1000, "finished"); socketSubscription = null
        savePickingCache()
        if (byOther) {
            showMessage(getString(R.string.picking_completed_by_other))
        } else {
            Toast.makeText(this, getString(R.string.picking_completed_self), Toast.LENGTH_LONG).show()
        }
        savePickingCache(); finished = true
        binding.confirmButton.text = getString(2131690005)
        binding.confirmButton.isEnabled = true
        loadOrder()
    }

    /**
     * Closes the socket, shows the message and finishes the activity; the flag makes repeat calls
     * do nothing.
     */
    internal fun handleTakenByOther() {
        if (taken) return
        taken = true
        socketSubscription?.close(1000, "taken"); socketSubscription = null
        showMessage(getString(R.string.picking_taken_by_other)); finish()
    }

    /**
     * Reloads the order for updated totals; RefreshProgressCallback gets the response.
     */
    internal fun refreshProgress() {
        if (taken) return
        apiClient.createService().getPickingOrder(
            prefs.getDecryptedPref("user_token"), orderGuid
        ).enqueue(RefreshProgressCallback(this))
    }

    /**
     * Stores the order under its GUID inside the "picking_order_cache" preference. An unreadable
     * cache is replaced by a new object that holds only this order.
     */
    internal fun cacheOrder(dto: PickingOrderDto) {
        var cache: JsonObject? = null
        try {
            cache = apiClient.gson.fromJson(
                prefs.prefs.getString("picking_order_cache", "{}") ?: "", JsonObject::class.java
            )
        } catch (ignored: Exception) {
        }
        try {
            if (cache == null) cache = JsonObject()
            cache.add(orderGuid, apiClient.gson.toJsonTree(dto))
            prefs.prefs.edit().putString("picking_order_cache", cache.toString()).apply()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Uses the row's current series, so a reassigned row gets a different key from the one built
     * from the server's series in applyOrder. Example: "N|C|L|S".
     */
    internal fun lineKey(line: PickingLine): String =
        "${line.dto.nomenclatureGuid}|${line.dto.characteristicGuid}|${line.dto.cellGuid}|${line.seriesGuid}"

    /**
     * Saves every row's count under "picking_lines_<orderGuid>" in scannedLinesCache, so loadOrder
     * can restore it after a restart.
     */
    internal fun cacheLines() {
        var cache: JsonObject? = null
        try {
            cache = apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
        } catch (ignored: Exception) {
        }
        try {
            if (cache == null) cache = JsonObject()
            val list = lines.map { CachedPick(lineKey(it), it.picked) }
            cache.add("picking_lines_$orderGuid", apiClient.gson.toJsonTree(list))
            prefs.scannedLinesCache = cache.toString()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Removes this order's saved counts and its series reassignments, both in memory and in
     * preferences, leaving other orders' entries untouched.
     */
    internal fun savePickingCache() {
        var cache: JsonObject? = null
        try {
            cache = apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
        } catch (ignored: Exception) {
        }
        try {
            if (cache == null) cache = JsonObject()
            cache.remove("picking_lines_$orderGuid")
            prefs.scannedLinesCache = cache.toString()
        } catch (ignored: Exception) {
        }
        // Переназначение серии по закрытому заказу больше не нужно
        seriesReassign.clear()
        try {
            val all = apiClient.gson.fromJson(
                prefs.prefs.getString("picking_series_reassign", "{}") ?: "", JsonObject::class.java
            )
            if (all != null && all.has(orderGuid)) {
                all.remove(orderGuid)
                prefs.prefs.edit().putString("picking_series_reassign", all.toString())
                    .apply()
            }
        } catch (ignored: Exception) {
        }
    }

    internal fun showMessage(message: String) {
        // Gives scan feedback through signalScanFeedback before showing the long toast.
        signalScanFeedback(); Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    internal fun showInfo(message: String) = showInfoState(message)

    // A failed reload keeps the lines on screen and marks them as possibly stale.
    internal fun onOrderLoadFailed() = showOfflineState()

    internal fun onSubmitFailed() = setLoading(false)

    /**
     * Shows the cached order at once if there is one, then raises counts from the saved picks,
     * though never lowers them. After that it requests the fresh order, and OrderCallback gets the
     * response. Restored counts do not set dirty.
     */
    internal fun loadOrder() {
        val cached: PickingOrderDto? = try {
            val cache = apiClient.gson.fromJson(
                prefs.prefs.getString("picking_order_cache", "{}") ?: "", JsonObject::class.java
            )
            val node = cache?.get(orderGuid)
            if (node != null) apiClient.gson.fromJson(node, PickingOrderDto::class.java) else null
        } catch (ignored: Exception) {
            null
        }
        if (cached != null) applyOrder(cached)
        // Восстанавливаем локально набранные количества
        try {
            val cache = apiClient.gson.fromJson(prefs.scannedLinesCache, JsonObject::class.java)
            val arr = cache?.getAsJsonArray("picking_lines_$orderGuid")
            if (arr != null) {
                val list = apiClient.gson.fromJson(arr, Array<CachedPick>::class.java)
                if (list != null && list.isNotEmpty()) {
                    // Matches by lineKey, so a saved count lands only on a row with the same
                    // nomenclature, characteristic, cell and series.
                    val map = list.associateBy { it.key }
                    for (line in lines) {
                        val cp = map[lineKey(line)]
                        if (cp != null && cp.picked > line.picked) line.picked = cp.picked
                    }
                    applyFilter()
                }
            }
        } catch (ignored: Exception) {
        }
        setLoading(true)
        apiClient.createService().getPickingOrder(
            prefs.getDecryptedPref("user_token"), orderGuid
        ).enqueue(OrderCallback(this))
    }

    internal fun applyOrder(response: PickingOrderDto) {
        // The client order number is preferred for the title; when it is empty the internal order
        // number is used.
        val orderNumber = response.clientOrderNumber.ifEmpty { response.orderNumber }
        orderTitle = orderNumber
        binding.orderLabel.text = getString(2131690040, orderNumber)
        clientOrderNumber = response.clientOrderNumber
        clientOrderComment = response.clientOrderComment
        val noAddressing = response.addressMode == "none"
        val showCell = !noAddressing
        // Сохраняем уже набранные количества при обновлении списка
        val existing = lines.associateBy { lineKey(it) }
        lines.clear()
        lines.addAll(response.items.map { item ->
            val rk =
                "${item.nomenclatureGuid}|${item.characteristicGuid}|${item.cellGuid}|${item.seriesGuid}"
            val rSeries = seriesReassign[rk]
            // Looks up the old row by the server key first, then by the key holding the reassigned
            // series GUID, because a reassigned row was stored under that series.
            val old = existing[rk]
                ?: rSeries?.let { existing["${item.nomenclatureGuid}|${item.characteristicGuid}|${item.cellGuid}|${it.guid}"] }
            // Starts from this user's share when the server lists pickers, otherwise from the
            // total. A dirty old row raises it: server share 2 and local 4 gives 4. New rows start
            // with dirty false.
            var moyaSvar = if (item.pickedBy
                    .isNotEmpty()
            ) item.quantityPickedByMe else item.quantityPicked
            if (old != null && old.dirty) moyaSvar = maxOf(moyaSvar, old.picked)
            PickingLine(
                item, moyaSvar, showCell,
                rSeries?.guid ?: item.seriesGuid,
                rSeries?.number ?: item.seriesNumber,
                rSeries?.expiration ?: item.seriesExpiration
            )
        })
        applyFilter()
        // An addressed order always restarts at the cell step with no current cell, so a refresh
        // makes the user scan a cell again.
        if (!noAddressing) {
            state = PickingState.WAIT_CELL; currentCell = ""
            binding.cellView.visibility = View.GONE
            showInfoState(getString(R.string.picking_scan_cell_hint))
        } else {
            state = PickingState.SCAN_NOMENCLATURE
            showInfoState(getString(R.string.scan_hint))
        }
    }

    /**
     * Allows decimal input prefilled with the current count. DialogActionListener gets the entered
     * value along with the row.
     */
    internal fun editLineQuantity(index: Int) {
        val line = lines.getOrNull(index) ?: return
        val input = EditText(this)
        input.inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        input.setText(PickingLine.formatQty(line.picked))
        input.setSelection(input.text.length)
        input.requestFocus()
        val dialog =
            MaterialAlertDialogBuilder(this)
                .setTitle(line.displayName)
                .setMessage(
                    getString(
                        2131690188, PickingLine.formatQty(line.picked),
                        PickingLine.formatQty(line.dto.quantity)
                    )
                )
                .setView(input)
                .setPositiveButton(android.R.string.ok, DialogActionListener(input, line, this, 5))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
    }

    fun scrollToLine(line: PickingLine) {
        val pos = lines.indexOf(line)
        // Posted so the selection is made after the list has been redrawn.
        if (pos >= 0) binding.listView.post { binding.listView.setSelection(pos) }
    }

    // Запоминает серию строки, если она отличается от серии с сервера
    internal fun reassignSeries(line: PickingLine) {
        // The key uses the dto's server series. Choosing that same series again removes the stored
        // reassignment instead of storing it.
        val key =
            "${line.dto.nomenclatureGuid}|${line.dto.characteristicGuid}|${line.dto.cellGuid}|${line.dto.seriesGuid}"
        if (matchesCode(line.seriesGuid, line.dto.seriesGuid))
            storeSeriesReassign(
                key,
                null
            )
        else storeSeriesReassign(
            key,
            SeriesEntry(
                line.seriesGuid,
                line.seriesNumber,
                line.seriesExpiration
            )
        )
    }

    // Переназначенные серии хранятся по заказу в настройках
    internal fun storeSeriesReassign(key: String, entry: SeriesEntry?) {
        // Updates memory first and then the preference copy. An order object left empty is
        // removed, so the preference holds no empty entries.
        try {
            if (entry == null) {
                seriesReassign.remove(key)
            } else {
                seriesReassign[key] = entry
            }
        } catch (e: Exception) {
            return
        }
        try {
            val all = try {
                apiClient.gson.fromJson(
                    prefs.prefs.getString("picking_series_reassign", "{}") ?: "",
                    JsonObject::class.java
                )
            } catch (ignored: Exception) {
                null
            } ?: JsonObject()
            var obj = all.getAsJsonObject(orderGuid)
            if (obj == null) {
                obj = JsonObject()
                all.add(orderGuid, obj)
            }
            if (entry == null) {
                obj.remove(key)
            } else {
                obj.add(
                    key,
                    JsonObject().apply {
                        addProperty("g", entry.guid)
                        addProperty("n", entry.number)
                        addProperty("e", entry.expiration)
                    })
            }
            if (obj.entrySet().isEmpty()) all.remove(orderGuid)
            prefs.prefs.edit().putString("picking_series_reassign", all.toString()).apply()
        } catch (ignored: Exception) {
        }
    }

    internal fun saveLineProgress(
        line: PickingLine, blankSeries: Boolean = true, forceSeriesGuid: String = ""
    ) {
        // A series-tracked row with no series chosen is not sent.
        if (line.dto.series && line.seriesGuid.isEmpty()) return
        val item = line.toOperationItem()
        val items =
            listOf(if (forceSeriesGuid.isNotEmpty()) item.copy(replacedSeriesGuid = forceSeriesGuid) else item)
        apiClient.createService().postPicking(
            prefs.getDecryptedPref("user_token"), PickingRequest(orderGuid, items, false)
        ).enqueue(PickingSaveLineProgressCallback(this, blankSeries, line, forceSeriesGuid))
    }

    override fun processBarcode(barcode: String) {
        // "admin:" barcodes bypass every check, even after the order is taken.
        if (barcode.trim().startsWith("admin:")) {
            sendBarcode(barcode); return
        }
        if (taken) {
            showMessage(getString(R.string.picking_task_finished)); return
        }
        // Null for barcodes TsplBuilder does not recognise; its first part is used as the
        // nomenclature GUID below.
        val parsed = TsplBuilder.parseNomenclatureBarcode(barcode)

        // Пока открыт диалог ввода серии, сканы идут в него
        if (seriesInputShown) {
            val barcodeGuid = parsed?.second
            // A barcode that carries no series is typed into the field as text; one with a series
            // goes first to trySelectSeries and then to a server lookup.
            if (!barcode.startsWith("series:") && (barcodeGuid == null || barcodeGuid.isEmpty())) {
                seriesInput?.setText(barcode)
            } else {
                val series =
                    if (barcode.startsWith("series:")) barcode.removePrefix("series:").trim()
                    else barcodeGuid!!
                pendingNomenclature?.let { nom ->
                    if (!trySelectSeries(nom, series)) resolveSeries(nom, series)
                }
            }
            return
        }

        // Ordinary scans stop while a request is running, and also when sendBarcode returns true.
        if (loading) return
        if (sendBarcode(barcode)) return
        // In WAIT_CELL only "box:" codes are accepted. In WAIT_NOMENCLATURE a "box:" code switches
        // the cell and anything else falls through to item handling.
        when (state) {
            PickingState.WAIT_CELL -> {
                if (barcode.startsWith("box:")) onCellScanned(barcode.removePrefix("box:").trim())
                else showInfoState(getString(R.string.picking_scan_cell_hint))
                return
            }
            PickingState.WAIT_NOMENCLATURE -> if (barcode.startsWith("box:")) {
                onCellScanned(barcode.removePrefix("box:").trim()); return
            }
            else -> {}
        }
        // An explicit "series:" prefix wins; otherwise the series part of a parsed label is used,
        // trimmed.
        val seriesFromBarcode =
            if (barcode.startsWith("series:")) {
                barcode.removePrefix("series:").trim()
            } else if (parsed != null) {
                if (parsed.second.isNotEmpty()) parsed.second.trim() else ""
            } else ""
        // Tries in this order: a row already on this series with the same nomenclature, any row on
        // this series, a row offering it in availableSeries, and finally a server lookup through
        // SeriesCallback.
        if (seriesFromBarcode.isNotEmpty()) {
            val nomenFromBar = parsed?.first ?: ""
            var pickingLine: PickingLine? = null
            if (nomenFromBar.isNotEmpty()) pickingLine =
                lines.firstOrNull { matchesCode(it.seriesGuid, seriesFromBarcode) && matchesCode(it.dto.nomenclatureGuid, nomenFromBar) }
            if (pickingLine == null) pickingLine = lines.firstOrNull { matchesCode(it.seriesGuid, seriesFromBarcode) }
            if (pickingLine != null) { onLinePicked(pickingLine, pickingLine.dto.nomenclatureName); return }
            val found = findLineWithSeries(nomenFromBar, SeriesGuidMatcher(this, seriesFromBarcode))
            if (found != null) { selectOrCreateSeriesLine(found.first, found.second); return }
            setLoading(true)
            apiClient.createService().getSeries(
                prefs.getDecryptedPref("user_token"), seriesFromBarcode, nomenFromBar
            ).enqueue(SeriesCallback(this, nomenFromBar, parsed, seriesFromBarcode))
            return
        }
        // A parsed label without a series is resolved by GUID; any other barcode is looked up as a
        // plain code.
        if (parsed != null) {
            resolveNomenclatureByGuid(parsed.first, parsed.second); return
        }
        setLoading(true)
        apiClient.createService().getNomenclature(
            prefs.getDecryptedPref("user_token"), barcode
        )
            .enqueue(NomenclatureCallback(this, barcode))
    }

    /**
     * Looks for a match on the single cell GUID first, then in each row's cell list. An unknown
     * cell still moves to WAIT_NOMENCLATURE, but with the cell label hidden.
     */
    internal fun onCellScanned(barcode: String) {
        if (barcode.isEmpty()) return
        var cell = lines.firstOrNull { matchesCode(it.dto.cellGuid, barcode) }?.dto?.cell ?: ""
        if (cell.isEmpty()) for (l in lines) {
            val c = l.dto.cells
                .firstOrNull { matchesCode(it.cellGuid, barcode) }
            if (c != null) {
                cell = c.cellName; break
            }
        }
        currentCell = cell; state = PickingState.WAIT_NOMENCLATURE
        if (cell.isNotEmpty()) {
            binding.cellView.text = currentCell; binding.cellView.visibility = View.VISIBLE
        } else binding.cellView.visibility = View.GONE
        showInfoState("Отсканируйте товар")
    }

    /**
     * An empty nomenclatureGuid matches every row. The first row with a series accepted by the
     * predicate is returned together with that series.
     */
    internal fun findLineWithSeries(
        nomenclatureGuid: String,
        predicate: (PickingLine, SeriesDto) -> Boolean
    ): Pair<PickingLine, SeriesDto>? {
        for (line in lines) {
            if (nomenclatureGuid.isNotEmpty() && !matchesCode(line.dto.nomenclatureGuid, nomenclatureGuid)) continue
            val series = line.dto.availableSeries.firstOrNull { predicate(line, it) }
            if (series != null) return Pair(line, series)
        }
        return null
    }

    internal fun trySelectSeries(nomenclature: NomenclatureDto, code: String): Boolean {
        // Matches the nomenclature and then either the series GUID or the series number, ignoring
        // case; on a match the series dialog is closed.
        val line = lines.firstOrNull {
            matchesCode(it.dto.nomenclatureGuid, nomenclature.nomenclatureGuid)
                    && (matchesCode(
                it.seriesGuid,
                code
            ) || it.seriesNumber.isNotEmpty() && it.seriesNumber.equals(code, ignoreCase = true))
        } ?: return false
        seriesDialog?.dismiss(); onLinePicked(line, nomenclature.nomenclatureName); return true
    }

    internal fun onNomenclatureScanned(nomenclature: NomenclatureDto, preselected: String) {
        // A row without a characteristic accepts any scanned characteristic. Among the candidates,
        // the first row still below myMax is preferred, otherwise the first candidate.
        val candidates = lines.filter {
            matchesCode(
                it.dto.nomenclatureGuid,
                nomenclature.nomenclatureGuid
            )
                    && (it.dto.characteristicGuid.isEmpty() || matchesCode(
                    it.dto.characteristicGuid,
                    nomenclature.characteristicGuid
                ))
        }
        val line = candidates.firstOrNull { it.picked < it.myMax() } ?: candidates.firstOrNull()
        if (line == null) {
            showMessage(getString(2131690008, nomenclature.nomenclatureName)); return
        }
        // Series-tracked rows go through series selection; a preselected code skips the manual
        // dialog.
        if (line.dto.series) {
            if (preselected.isNotEmpty()) resolveSeries(nomenclature, preselected)
            else showSeriesDialog(nomenclature)

            return
        }
        onLinePicked(line, nomenclature.nomenclatureName)
    }

    internal fun onLinePicked(line: PickingLine, title: String) {
        // Rejects rows with nothing left for this user and rows already at their ceiling; each
        // case has its own message.
        val max = line.myMax()
        if (max <= 0.0) {
            showMessage(getString(2131690009, PickingLine.formatQty(line.dto.quantity))); return
        }
        if (line.picked >= max) {
            showMessage(getString(2131690025, PickingLine.formatQty(max))); return
        }
        // Строка, где нужен только номер серии, набирается одной штукой
        val isSeries = line.dto.seriesNumberRequired && !line.dto.seriesExpirationRequired
        // A row needing only a series number is set to 1; others go up by one, capped at myMax.
        // With max 6 and picked 5, the count becomes 6, and the row is then posted.
        line.picked = if (isSeries) 1.0 else minOf(line.picked + 1, max)
        line.dirty = true
        applyFilter()
        showInfoState(
            title + ": " + PickingLine.formatQty(line.combinedPicked()) + " / " +
                    PickingLine.formatQty(line.dto.quantity)
        )
        val askQty = prefs.isAskQtyAfterScan && !isSeries
        if (askQty) {
            val pos = lines.indexOf(line)
            // When the setting asks for a count after each scan, a task with the row's index is
            // posted to the list; the cell step then waits.
            if (pos >= 0) binding.listView.post(PickingItemIndexTask(this, pos, 0))
        }
        cacheLines()
        if (line.picked >= max) saveLineProgress(line)  // набрал - сразу на сервер
        if (!askQty) awaitCell()
    }

    /**
     * Does nothing in SCAN_NOMENCLATURE; otherwise clears the cell and asks for a new one.
     */
    internal fun awaitCell() {
        if (state != PickingState.SCAN_NOMENCLATURE) {
            currentCell = ""; binding.cellView.visibility = View.GONE
            state = PickingState.WAIT_CELL; showInfoState(getString(R.string.picking_scan_cell_hint))
        }
    }

    /**
     * NomenclatureByGuidCallback gets the server's answer along with both GUIDs.
     */
    internal fun resolveNomenclatureByGuid(productGuid: String, characteristicGuid: String) {
        setLoading(true)
        apiClient.createService().getNomenclatureByGuid(
            prefs.getDecryptedPref("user_token"), productGuid
        )
            .enqueue(NomenclatureByGuidCallback(this, characteristicGuid, productGuid))
    }

    /**
     * Looks the code up for this nomenclature; NomenclatureSeriesCallback gets the result and the
     * original code.
     */
    internal fun resolveSeries(nomenclature: NomenclatureDto, code: String) {
        setLoading(true)
        apiClient.createService().getSeries(
            prefs.getDecryptedPref("user_token"), code, nomenclature.nomenclatureGuid
        )
            .enqueue(NomenclatureSeriesCallback(this, nomenclature, code))
    }

    // Предлагает выбрать серию для первой незаполненной строки номенклатуры
    internal fun resolveSeriesChoice(
        productGuid: String,
        characteristicGuid: String,
        errorMessage: String,
        preferred: SeriesEntry?
    ) {
        // The characteristic matches when either side is empty. DialogUtils chooses which
        // candidate is still incomplete, and a negative index means all are done.
        val candidates = lines.filter {
            matchesCode(it.dto.nomenclatureGuid, productGuid)
                    && (it.dto.characteristicGuid.isEmpty() || characteristicGuid.isEmpty()
                    || matchesCode(it.dto.characteristicGuid, characteristicGuid))
        }
        if (candidates.isEmpty()) {
            showMessage(errorMessage); return
        }
        val rows = candidates.map {
            LineRef(
                it.dto.nomenclatureGuid,
                it.dto.characteristicGuid,
                it.dto.cellGuid,
                it.seriesGuid,
                it.picked,
                it.myMax()
            )
        }
        val idx = DialogUtils.findFirstIncompleteIndex(ArrayList(rows))
        if (idx < 0) {
            showMessage(errorMessage); return
        }
        val line = candidates[idx]
        val available = line.dto.availableSeries.map {
            SeriesEntry(it.seriesGuid, it.seriesNumber, it.seriesExpiration)
        }
        // Joins the item's available series with those already on rows, drops empty GUIDs and
        // removes duplicates by GUID ignoring braces and case, so "{AB}" and "ab" count once.
        val fromLines = candidates.map { SeriesEntry(it.seriesGuid, it.seriesNumber, it.seriesExpiration) }
        var options = (available + fromLines).filter { it.guid.isNotEmpty() }
            .distinctBy { it.guid.trim().removePrefix("{").removeSuffix("}").lowercase(Locale.ROOT) }
        // A preferred series missing from the options is put first and marked with an extra label
        // suffix.
        if (preferred != null && preferred.guid.isNotEmpty()
            && options.none { matchesCode(it.guid, preferred.guid) }
        ) {
            options = listOf(preferred) + options
        }
        val preferredFirst = preferred != null &&
                options.firstOrNull()?.let { matchesCode(it.guid, preferred.guid) } == true
        // No dialog when the only option is the series the row already has; the error message is
        // shown instead.
        if (options.isNotEmpty() && !(options.size == 1 && matchesCode(options[0].guid, line.seriesGuid))) {
            val labels =
                options.mapIndexed { i, e ->
                    DialogUtils.formatEntryLabel(e) +
                            if (preferredFirst && i == 0) getString(2131690033) else ""
                }
            val builder = MaterialAlertDialogBuilder(this)
            val titleView = TextView(this)
            titleView.text = line.dto.nomenclatureName
            titleView.maxLines = 3
            titleView.setSingleLine(false)
            titleView.ellipsize = TextUtils.TruncateAt.END
            titleView.setTextColor(ContextCompat.getColor(this, 2131034682))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            titleView.setTypeface(titleView.typeface, android.graphics.Typeface.BOLD)
            // 24 dp side padding and 16 dp top; the maximum width leaves four paddings of the
            // screen width free.
            val pad = (24 * resources.displayMetrics.density).toInt()
            titleView.setPadding(pad, (16 * resources.displayMetrics.density).toInt(), pad, 0)
            titleView.maxWidth = resources.displayMetrics.widthPixels - pad * 4
            builder.setCustomTitle(titleView)
            builder.setItems(
                labels.toTypedArray(),
                SeriesReassignListener(ArrayList(options), preferred, ArrayList(rows), this, ArrayList(candidates))
            )
            builder.setNegativeButton(android.R.string.cancel) { d, _ -> d.dismiss() }
            val dialog = builder.create()
            dialog.show()
            DialogUtils.styleDialog(dialog)
            showInfoState(getString(R.string.picking_series_choose))
            return
        }
        showMessage(errorMessage)
    }

    internal fun selectOrCreateSeriesLine(line: PickingLine, series: SeriesDto) {
        // The cell comparison ignores case only; unlike matchesCode, braces are not removed.
        val existing = lines.firstOrNull {
            matchesCode(it.dto.nomenclatureGuid, line.dto.nomenclatureGuid)
                    && (line.dto.characteristicGuid.isEmpty()
                    || matchesCode(it.dto.characteristicGuid, line.dto.characteristicGuid))
                    && it.dto.cellGuid.equals(line.dto.cellGuid, ignoreCase = true)
                    && matchesCode(it.seriesGuid, series.seriesGuid)
        }
        if (existing != null) {
            seriesDialog?.dismiss()
            onLinePicked(existing, line.dto.nomenclatureName)
        } else {
            // Resets the original row's count and adds a new row sharing its dto, so
            // buildPickedGroups keeps both rows in one group.
            line.picked = 0.0
            val created = PickingLine(
                line.dto, 0.0, line.showCell, series.seriesGuid,
                series.seriesNumber, series.seriesExpiration
            )
            lines.add(created)
            applyFilter()
            seriesDialog?.dismiss()
            onLinePicked(created, line.dto.nomenclatureName)
        }
    }

    // Диалог ручного ввода серии
    internal fun showSeriesDialog(nomenclature: NomenclatureDto) {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.requestFocus()
        // Set before the dialog is shown so scans are routed to it from the start;
        // pendingNomenclature tells processBarcode which item they belong to.
        seriesInputShown = true
        pendingNomenclature = nomenclature
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(nomenclature.nomenclatureName)
            .setMessage(2131690032)
            .setView(input)
            .setPositiveButton(android.R.string.ok, DialogActionListener(input, this, nomenclature, 6))
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener(DismissResetListener(this, 3))
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Forwards key-down events other than Back to the activity's onKeyDown, so scanner input
        // still reaches it while the dialog has focus.
        dialog.setOnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN && keyCode != KeyEvent.KEYCODE_BACK &&
                    onKeyDown(keyCode, event)
        }
        dialog.show()
        seriesDialog = dialog
        seriesInput = input
    }

    internal fun showFullOrderNumberDialog() {
        if (orderTitle.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setTitle(orderTitle)
            .setMessage(clientOrderSummary())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Empty values never match. Surrounding braces and spaces are removed and case is ignored, so
     * "{ABC}" matches "abc".
     */
    internal fun matchesCode(a: String, b: String): Boolean =
        a.isNotEmpty() && b.isNotEmpty() &&
                a.trim().removePrefix("{").removeSuffix("}")
                    .equals(b.trim().removePrefix("{").removeSuffix("}"), ignoreCase = true)

    // Статусы, в которых заказ ещё собирается
    internal fun isPickedStatus(status: String): Boolean {
        // Removes spaces and lowercases before comparing, so "В работе" matches "вработе".
        val s = status.replace(" ", "").lowercase(Locale.ROOT)
        return s == "подготовлено" || s == "вработе"
    }

    /**
     * Returns the "error" field of a JSON body; a null, empty or unparsable body, or one without
     * that field, gives "".
     */
    internal fun extractError(body: String?): String {
        var result = ""
        if (body != null) {
            try {
                if (body.isNotEmpty()) {
                    val error = JsonParser.parseString(body).asJsonObject.get("error")?.asString
                    if (error != null) result = error
                }
            } catch (ignored: Exception) {
            }
        }
        return result
    }

    companion object {
        /** What DialogCloseListener reads for a picking dialog: no flags. */
        const val NO_FLAGS = 0
    }
}
