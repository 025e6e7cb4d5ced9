/*
 * Routes list-row taps from many screens to screen-specific actions. One listener is built with a
 * host activity and an integer selector. On each click it casts the host to the activity type that
 * selector stands for, then works on that activity's own lists, state flags and dialogs. Most
 * branches fetch the tapped row with getOrNull, so an out-of-range position does nothing. They
 * then open a dialog, start another activity with extras, or change navigation state and redraw.
 * The selector and host must match, because every branch casts with as, which throws
 * ClassCastException on a mismatch.
 */
package com.renvotro.tsd

import android.content.Intent
import android.view.View
import android.widget.AdapterView

import com.renvotro.tsd.scan.BaseScanActivity2
import app.prefs.UrlUtils
import app.printer.PrinterCompat
import app.printer2.LabelData
import app.printer2.PlaceLabelData
import app.printer2.ProvisionLabelData
import app.printer2.BoxLabelRenderer
import app.scan.input.DialogUtils
import com.google.gson.Gson as JsonCodec

/**
 * Общий обработчик OnItemClickListener для списков разных экранов.
 * [kind] выбирает ветку, [host] — активити, которой принадлежит список.
 */
class ItemClickRouter(
    val host: BaseScanActivity2,
    val kind: Int,
) : AdapterView.OnItemClickListener {

    /**
     * A return inside a branch leaves this whole method, because with is inline. The tap is then
     * simply ignored.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Each branch only runs its action when the host is in the right state, so taps in other
        // states are dropped without feedback.
        when (kind) {
            // The flat entry list is rebuilt on every tap and mixes position rows with series
            // rows. The position index must therefore match the same ordering the adapter shows.
            0 -> with(host as CellInventoryActivity) {
                (buildFlatEntries().getOrNull(position))?.let { e ->
                    when (e) {
                        is CellInventoryActivity.FlatEntry.PositionEntry -> e.pos?.let { pos ->
                            if (state == CellInventoryActivity.State.COUNT) {
                                // Series-tracked positions ask for a series first. Other positions
                                // open the quantity dialog directly with an empty series GUID and
                                // label, the current accounted amount, and no series line.
                                when {
                                    pos.series -> showSeriesPrompt(pos)
                                    else -> showQtyDialog(pos, "", "", pos.accounted, null)
                                }
                            }
                        }
                        is CellInventoryActivity.FlatEntry.SeriesEntry -> e.line?.let { line ->
                            if (state == CellInventoryActivity.State.COUNT) {
                                // A series row is mapped back to its parent position by matching
                                // both nomenclature and characteristic GUIDs. If no position
                                // matches, the tap does nothing.
                                positions.firstOrNull {
                                    it.nomenclatureGuid == line.nomenclatureGuid && it.characteristicGuid == line.characteristicGuid
                                }?.let { pos ->
                                    showQtyDialog(pos, line.seriesGuid, line.seriesLabel, line.accounted, line)
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
            1 -> with(host as CellTransferActivity) {
                (positions.getOrNull(position))?.let { pos ->
                    if (state == CellTransferActivity.State.SELECT_ITEMS) {
                        // Positions without a required series number edit a quantity. Positions
                        // that need one are only toggled in or out of the selection.
                        if (!pos.seriesNumberRequired) {
                            // The existing selected line is found by nomenclature, characteristic
                            // and series together. Series GUIDs are compared with guidsEqual
                            // rather than ==. A null result means the dialog starts a new line.
                            val existing = selectedLines.firstOrNull {
                                it.nomenclatureGuid == pos.nomenclatureGuid &&
                                    it.characteristicGuid == pos.characteristicGuid &&
                                    DialogUtils.guidsEqual(it.seriesGuid, pos.seriesGuid)
                            }
                            showQuantityDialog(pos, existing)
                        } else {
                            toggleLine(pos)
                        }
                    }
                }
            }
            // The host cast here is NomenclatureReferenceActivity, so inside this block this
            // refers to that activity, not to the router.
            2 -> with(host as NomenclatureReferenceActivity) {
                (adapter.getItem(position))?.let { item ->
                    if (item.series) {
                        // Series items open a detail screen. The whole item goes along as Gson
                        // JSON under extra_item_json, so the receiving screen must parse the same
                        // shape.
                        startActivity(
                            Intent(this, NomenclatureItemActivity::class.java)
                                .putExtra("extra_item_json", JsonCodec().toJson(item))
                        )
                    } else if (!printing) {
                        // The full name is preferred, and the short name is used only when the
                        // full name is empty.
                        val nomenclatureName = item.nomenclatureFullName.ifEmpty { item.nomenclatureName }
                        // The article is wanted if either preference is on. or evaluates both
                        // operands, but both are plain flag reads.
                        val wantsArticle =
                            prefs.isPrintArticleOnLabel or prefs.isPortraitLabel
                        // The article stays empty unless it is wanted and the item actually has
                        // one.
                        val article = if (wantsArticle && item.article.isNotEmpty()) item.article else ""
                        val data = LabelData(item.nomenclatureGuid, nomenclatureName, article)
                        // The flag is set before the dialog opens and is not cleared in this
                        // branch. Later taps stay ignored until it is reset.
                        printing = true
                        // The 1 is passed through unchanged to the label-size dialog together with
                        // the label data and a callback bound to this activity.
                        PrinterCompat.showLabelSizeDialog(
                            this,
                            data,
                            1,
                            PrintItemLabelCallback(this),
                        )
                    }
                }
            }
            3 -> with(host as PackingListActivity) {
                // The same list position means an order in SELECT_ORDER and a box in BOXES. In
                // BOXES, a null packing list or box list makes the tap a no-op.
                when (state) {
                    PackingListActivity.State.SELECT_ORDER -> orders.getOrNull(position)?.let { selectOrder(it) }
                    PackingListActivity.State.BOXES -> packingList?.boxes?.getOrNull(position)?.let { openBox(it) }
                    else -> Unit
                }
            }
            4 -> with(host as ProvisionedBasesActivity) {
                // Ignoring taps while printing avoids stacking print dialogs. The flag is set
                // before any output is built.
                if (printing) return
                val row = bases.getOrNull(position) ?: return
                printing = true
                // Формат QR: «admin:{'url':'…','key':'…','ws_token':'…','proxy':'…','base':'…'}».
                val payload = "admin:" + buildString {
                    // Each field has quotes removed by stripQuotes before it is wrapped in single
                    // quotes, so stray quotes do not break the payload format.
                    append("{'url':'").append(UrlUtils.stripQuotes(row.url)).append('\'')
                    append(",'key':'").append(UrlUtils.stripQuotes(row.key)).append('\'')
                    append(",'ws_token':'").append(UrlUtils.stripQuotes(row.wsToken)).append('\'')
                    append(",'proxy':'").append(UrlUtils.stripQuotes(row.proxy)).append('\'')
                    append(",'base':'").append(UrlUtils.stripQuotes(row.base)).append("'}")
                }
                // The base shown on the label is resolved from both the URL and the base field,
                // not taken from the base field alone.
                val resolvedBase = UrlUtils.resolveBaseSegment(row.url, row.base)
                val data = ProvisionLabelData(payload, resolvedBase, row.url)
                // The same data is offered through three renderers, built with variant arguments
                // 0, 1 and 2, for the dialog to choose from.
                PrinterCompat.showPrintDialog(
                    this,
                    BoxLabelRenderer(data, 0),
                    BoxLabelRenderer(data, 1),
                    BoxLabelRenderer(data, 2),
                    PrintProvisionLabelCallback(this),
                )
            }
            5 -> with(host as StockReportActivity) {
                // Taps are ignored while loading or when the report type is not WAREHOUSE.
                if (loading || kind != StockReportActivity.Kind.WAREHOUSE) return
                // The list is captured once, so grouping and the GUID lookup below both read the
                // same snapshot.
                val source = items
                // Grouped cards carry no GUID. The first raw balance with the same name and
                // characteristic supplies it, and if none matches, return@with abandons the tap.
                groupStockBalances(source).getOrNull(position)?.let { card ->
                    val nomGuid = source.firstOrNull {
                        it.nomenclatureName == card.name && it.characteristic == card.characteristic
                    }?.nomenclatureGuid ?: return@with
                    loadItemStock(nomGuid, card.name)
                }
            }
            6 -> with(host as TopologyActivity) {
                (listItems.getOrNull(position))?.let { item ->
                    if (isTreeMode) {
                        if (item.cell != null) selectCell(item.cell)
                        else if (item.group != null) {
                            val g = item.group!!
                            // Level-3 groups jump straight to their cells. Cells with an empty
                            // position are dropped from the list.
                            when (g.level) {
                                3 -> {
                                    groupStack.add(g)
                                    selectedGroup = g
                                    cells = g.cells.filter { it.position.isNotEmpty() }
                                    level = TopologyActivity.Level.CELLS
                                }
                                else -> {
                                    groupStack.add(g)
                                    // Other levels push the group and descend: to LINES only from
                                    // level 1 when lines are in use, otherwise to SHELVES.
                                    level = if (g.level == 1 && useLines) TopologyActivity.Level.LINES else TopologyActivity.Level.SHELVES
                                }
                            }
                            refreshView()
                        } else if (item.rack != null) {
                            // Picking a rack directly clears the selected group, so the cell view
                            // is not tied to a stale group.
                            selectedGroup = null
                            cells = item.rack!!.cells.filter { it.position.isNotEmpty() }
                            level = TopologyActivity.Level.CELLS
                            refreshView()
                        }
                        return@let
                    }
                    when {
                        item.cell != null -> {
                            selectCell(item.cell)
                        }
                        // A section is only entered at GROUPS level when rooms are not used.
                        // useRooms is read with !!, so topology must be loaded here.
                        item.section != null && level == TopologyActivity.Level.GROUPS && !topology?.useRooms!! -> {
                            section = item.section
                            // Lines are skipped only when useLines is exactly false. A null
                            // topology falls through to LINES.
                            level = if (topology?.useLines == false) TopologyActivity.Level.SHELVES else TopologyActivity.Level.LINES
                            // Line and rack are cleared so that selections from a previous section
                            // do not carry into the new one.
                            line = null
                            rack = null
                            refreshView()
                        }
                        item.room != null -> {
                            room = item.room
                            level = if (topology?.useLines == false) TopologyActivity.Level.SHELVES else TopologyActivity.Level.LINES
                            line = null
                            rack = null
                            refreshView()
                        }
                        item.line != null && level == TopologyActivity.Level.LINES -> {
                            line = item.line
                            level = TopologyActivity.Level.SHELVES
                            refreshView()
                        }
                        item.rack != null -> {
                            rack = item.rack
                            level = TopologyActivity.Level.CELLS
                            refreshView()
                        }
                    }
                }
            }
            7 -> with(host as AssemblyItemsActivity) {
                // ListView positions count header rows. With one header, position 3 becomes item
                // 2, and a tap on the header gives a negative index and is ignored.
                val idx = position - binding.listView.headerViewsCount
                if (idx >= 0) showQuantityDialog(idx)
            }
            8 -> with(host as AssemblyOrdersActivity) {
                (orders.getOrNull(position))?.let { order ->
                    startActivity(
                        Intent(this, AssemblyItemsActivity::class.java)
                            .putExtra("order_guid", order.orderGuid)
                            .putExtra("order_title", "${order.orderNumber} / ${describeOrder(order)}")
                            .putExtra("order_comment", order.comment),
                    )
                }
            }
            9 -> with(host as FeederInstallActivity) {
                // Taps are dropped while a feeder request is running. Rows without a feeder code
                // are ignored as well.
                if (requestInFlight) return
                (feeders.getOrNull(position))?.let { item ->
                    item.feederCode?.let { loadFeeder(it) }
                }
            }
            10 -> with(host as InventoryDocumentsActivity) {
                (documents.getOrNull(position))?.let { doc ->
                    startActivity(
                        Intent(this, InventoryActivity::class.java).putExtra("document_guid", doc.guid),
                    )
                }
            }
            11 -> with(host as LoginActivity) {
                (users.getOrNull(position))?.let { user ->
                    pendingUserGuid = user.userGuid
                    binding.monthPicker.showInlineMessage(
                        1,
                        getString(R.string.login_scan_qr, user.userName),
                    )
                }
            }
            12 -> with(host as PickingItemsActivity) {
                // The adapter item is matched back to its index in lines by indexOf. If the item
                // is not in lines, no edit opens.
                adapter.getItem(position - binding.listView.headerViewsCount)?.let { item ->
                    lines.indexOf(item).takeIf { it >= 0 }?.let { editLineQuantity(it) }
                }
            }
            13 -> with(host as PickingOrdersActivity) {
                (orders.getOrNull(position))?.let { order ->
                    startActivity(
                        Intent(this, PickingItemsActivity::class.java)
                            .putExtra("order_guid", order.orderGuid)
                            .putExtra("order_title", order.clientOrderNumber.ifEmpty { order.orderNumber }),
                    )
                }
            }
            14 -> with(host as PickingPlacesActivity) {
                (places.getOrNull(position))?.let { place ->
                    val placeNumber = place.number
                    // A missing or non-positive total from the last response falls back to the
                    // list size. For example, a total of 0 with 4 places prints 4.
                    val total = lastResponse?.totalPlaces ?: 0
                    val totalPlaces = if (total > 0) total else places.size
                    val data = PlaceLabelData(
                        orderGuid,
                        lastResponse?.orderNumber.orEmpty(),
                        lastResponse?.orderDate.orEmpty(),
                        lastResponse?.counterpartLine.orEmpty(),
                        placeNumber,
                        totalPlaces,
                    )
                    // A single place label is passed as a one-element list to the list dialog.
                    PrinterCompat.showListDialog(
                        this,
                        listOf(data),
                        PickingPlacesActivityPrintPlaceLabelCallback(this),
                    )
                }
            }
            15 -> with(host as PlacementItemsActivity) {
                // No header adjustment is applied here, unlike the picking screen. The position
                // goes straight to the adapter.
                adapter.getItem(position)?.let { item ->
                    lines.indexOf(item).takeIf { it >= 0 }?.let { promptQuantity(it) }
                }
            }
            16 -> with(host as PlacementOrdersActivity) {
                (orders.getOrNull(position))?.let { order ->
                    startActivity(
                        Intent(this, PlacementItemsActivity::class.java)
                            .putExtra("order_guid", order.orderGuid)
                            .putExtra("order_title", order.orderNumber),
                    )
                }
            }
            17 -> with(host as ProductionTransferActivity) {
                (visibleItems.getOrNull(position))?.let { item ->
                    showQuantityDialog(item)
                }
            }
            18 -> with(host as ReadyToShipOrdersActivity) {
                (orders.getOrNull(position))?.let { order ->
                    startActivity(
                        Intent(this, PickingPlacesActivity::class.java)
                            .putExtra("order_guid", order.orderGuid),
                    )
                }
            }
            19 -> with(host as ReceiptOrdersActivity) {
                (orders.getOrNull(position))?.let { order ->
                    if (order.orderType == "production_transfer") {
                        // The title is the number alone when the date is empty, otherwise "number
                        // · date", for example "N1 · D".
                        val title =
                            if (order.orderDate.isEmpty()) order.orderNumber else "${order.orderNumber} · ${order.orderDate}"
                        startActivity(
                            Intent(this, ProductionTransferActivity::class.java)
                                .putExtra("transfer_guid", order.orderGuid)
                                .putExtra("transfer_title", title),
                        )
                    } else {
                        startActivity(
                            Intent(this, ReceiptItemsActivity::class.java)
                                .putExtra("order_guid", order.orderGuid)
                                .putExtra(
                                    "order_title",
                                    if (order.orderDate.isEmpty()) order.orderNumber else "${order.orderNumber} · ${order.orderDate}",
                                ),
                        )
                    }
                }
            }
            20 -> with(host as ResortingActivity) {
                balances.getOrNull(position)?.let { selectBalance(it) }
            }
            21 -> with(host as SeriesSearchActivity) {
                // The raw position is handed over, and any range check is left to printMatch.
                printMatch(position)
            }
            else -> with(host as WarehouseActivity) {
                warehouses.getOrNull(position)?.let { selectWarehouse(it) }
            }
        }
    }
}
