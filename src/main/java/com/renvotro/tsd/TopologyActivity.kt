/*
 * Browses and edits the warehouse topology loaded from the server for the warehouse in the
 * preferences. Its state is the loaded TopologyDto and the current level. In group mode it also
 * holds the stack of opened groups; in flat mode it holds the selected room or section, line and
 * rack. render turns that state into list rows, a title trail and the visible add buttons, and
 * back unwinds it one step. Many properties are alternative names that read or delegate to the
 * same few fields, and edits go through dialogs whose listeners save via the API.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import androidx.core.view.isVisible
import app.printer.PrintErrorDialog
import app.printer.PrinterCompat
import app.printer2.CellLabelData
import app.printer2.TsplBuilder
import app.printer2.buildCellOps
import app.printer2.encodeCellLabel
import app.printer2.encodeZpl
import app.prefs.AppPreferences
import app.scan.input.DialogUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.ApiClient
import com.renvotro.tsd.net.SaveCellRequest
import com.renvotro.tsd.net.SaveGroupRequest
import com.renvotro.tsd.net.SizeTypeDto
import com.renvotro.tsd.net.TopologyCell
import com.renvotro.tsd.net.TopologyDto
import com.renvotro.tsd.net.TopologyGroupDto
import com.renvotro.tsd.net.TopologyRack
import com.renvotro.tsd.net.TopologyRoom
import com.renvotro.tsd.net.TopologySection
import com.renvotro.tsd.scan.BaseScanActivity2
import widgets.ActivityTopologyBinding

/**
 * Warehouse topology: rooms (or sections), lines, racks and cells, or the group tree when the
 * warehouse has groups and no rooms. Each level has its add button; a cell tap prints its QR label.
 */
class TopologyActivity : BaseScanActivity2() {

    /**
     * In flat mode GROUPS lists rooms or sections, LINES lists lines, SHELVES lists racks and
     * CELLS lists cells. In group mode render only tells CELLS apart from the rest.
     */
    enum class Level { GROUPS, LINES, SHELVES, CELLS }

    /** A list row: the field that is set tells what the row stands for. */
    class ListItem(
        val title: String,
        val room: TopologyRoom? = null,
        val section: TopologySection? = null,
        val line: String? = null,
        val rack: TopologyRack? = null,
        val cell: TopologyCell? = null,
        val group: TopologyGroupDto? = null,
    ) {
        /**
         * ArrayAdapter shows each row through toString, so the row text is the title.
         */
        override fun toString() = title
    }

    lateinit var binding: ActivityTopologyBinding
    lateinit var prefs: AppPreferences
    lateinit var apiClient: ApiClient
    val stateView get() = binding.stateView

    /**
     * Null until the first load arrives; render returns without doing anything while it is null.
     */
    var topology: TopologyDto? = null
    var level = Level.GROUPS
    /**
     * The same list is handed to the adapter, so its order matches the rows on screen.
     */
    var listItems: List<ListItem> = emptyList()

    /** Opened groups from the root; the tier group whose cells are shown, and those cells. */
    val groupPath = ArrayList<TopologyGroupDto>()
    val groupStack get() = groupPath
    var selectedTierGroup: TopologyGroupDto? = null
    /**
     * Delegating to the property reference makes selectedGroup read and write selectedTierGroup
     * itself, and cells does the same for items.
     */
    var selectedGroup by this::selectedTierGroup
    val currentGroup get() = selectedTierGroup
    var items: List<TopologyCell> = emptyList()
    var cells by this::items

    /** The flat path: room or section, line and rack. */
    var selectedRoom: TopologyRoom? = null
    var room by this::selectedRoom
    val currentRoom get() = selectedRoom
    var selectedSectionName: String? = null
    val roomName get() = selectedSectionName
    val currentSection get() = selectedSectionName
    /**
     * Only the name is stored, so each read finds the section again by name in the current
     * topology, including after a reload replaces it. Assigning null clears the name.
     */
    var section: TopologySection?
        get() = topology?.let { findSelectedSection(it) }
        set(value) { selectedSectionName = value?.name }
    var selectedLine: String? = null
    var line by this::selectedLine
    /**
     * selectedLineGuid, parentGuid and currentRackCode all return selectedLine.
     */
    val selectedLineGuid get() = selectedLine
    val parentGuid get() = selectedLine
    var selectedRack: TopologyRack? = null
    var rack by this::selectedRack
    val currentRack get() = selectedRack
    val currentRackCode get() = selectedLine

    val isTreeMode get() = isGroupMode()
    /**
     * Before the topology loads, lines count as used.
     */
    val useLines get() = topology?.useLines ?: true

    /** Groups at the current point of the tree, and the cells of the group opened last. */
    val groups: List<TopologyGroupDto> get() = groupPath.lastOrNull()?.groups ?: topology?.groups.orEmpty()
    val groupCells: List<TopologyCell> get() = groupPath.lastOrNull()?.cells.orEmpty()

    /**
     * Example: useRooms false with two root groups gives group mode; useRooms true never does,
     * whatever groups exist.
     */
    fun isGroupMode() = topology?.let { !it.useRooms && it.groups.isNotEmpty() } ?: false

    fun canEdit() = topology != null

    /**
     * With duplicate names the first section wins.
     */
    fun findSelectedSection(dto: TopologyDto) = dto.sections.firstOrNull { it.name == selectedSectionName }

    /** Names of the opened groups by depth: section, line and rack, empty where not opened. */
    fun currentAddressParts() = Triple(pathName(0), pathName(1), pathName(2))

    fun groupPath() = currentAddressParts()

    private fun pathName(index: Int) = groupPath.getOrNull(index)?.name.orEmpty()

    private fun token() = prefs.getDecryptedPref("user_token")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTopologyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences(this)
        apiClient = ApiClient(prefs)
        updateHeaderViews()
        binding.listView.onItemClickListener = ItemClickRouter(this, 6)
        binding.listView.onItemLongClickListener = ItemLongClickListener(this, 0)
        // The button order gives the TopologyClickListener modes 0..5.
        listOf(binding.groupsButton, binding.roomsButton, binding.lineButton, binding.rackButton,
            binding.tierButton, binding.cellButton).forEachIndexed { mode, button ->
            button.setOnClickListener(TopologyClickListener(this, mode))
        }
        reload(preserveNav = false)
    }

    fun reload(preserveNav: Boolean) {
        // The spinner only shows while nothing is loaded, so later reloads keep the current list
        // on screen.
        binding.progressView.visibility = if (topology == null) View.VISIBLE else View.GONE
        apiClient.createService().getTopology(token(), prefs.warehouseGuid)
            .enqueue(TopologyLoadCallback(this, preserveNav))
    }

    fun refreshView() = render()

    fun render() {
        val dto = topology ?: return
        binding.progressView.visibility = View.GONE
        // In group mode CELLS lists items, and every other level lists the groups at the current
        // point.
        listItems = if (isGroupMode()) {
            if (level == Level.CELLS) items.map { ListItem(cellTitle(it), cell = it) }
            else groups.map { ListItem(it.name, group = it) }
        } else when (level) {
            Level.GROUPS -> if (dto.useRooms) dto.rooms.map { ListItem(it.name, room = it) }
                else dto.sections.map { ListItem(it.name, section = it) }
            // With rooms, the lines listed are the distinct trimmed line values of all cells in
            // the selected room's racks.
            Level.LINES -> if (dto.useRooms) lineNames(selectedRoom?.racks?.flatMap { it.cells }.orEmpty()).map { ListItem(it, line = it) }
                else findSelectedSection(dto)?.lines.orEmpty().map { ListItem(it.name, line = it.name) }
            Level.SHELVES -> currentRacks(dto).map { ListItem(it.name, rack = it) }
            // With rooms and lines both on, the selected rack's cells are narrowed to the selected
            // line. Otherwise the rack's cells are shown as they are.
            Level.CELLS -> (if (dto.useRooms && dto.useLines) lineCells(selectedRack, selectedLine, selectedRoom, dto)
                else selectedRack?.cells.orEmpty()).map { ListItem(cellTitle(it), cell = it) }
        }
        // Example: room R1, line L2 and rack S3 give the title "<menu title> / R1 / L2 / S3".
        // Unselected parts are dropped, and a room name takes precedence over the section name.
        val trail = if (isGroupMode()) groupPath.map { it.name }
            else listOfNotNull(selectedRoom?.name ?: selectedSectionName, selectedLine, selectedRack?.name)
        binding.titleView.text = (listOf(getString(R.string.menu_topology)) + trail).joinToString(" / ")
        binding.listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listItems)
        // At GROUPS only one of the groups and rooms buttons shows, chosen by useRooms. At CELLS
        // both the tier and cell buttons show.
        binding.groupsButton.isVisible = level == Level.GROUPS && !dto.useRooms
        binding.roomsButton.isVisible = level == Level.GROUPS && dto.useRooms
        binding.lineButton.isVisible = level == Level.LINES
        binding.rackButton.isVisible = level == Level.SHELVES
        binding.tierButton.isVisible = level == Level.CELLS
        binding.cellButton.isVisible = level == Level.CELLS
    }

    private fun cellTitle(cell: TopologyCell) = cell.cellName.ifEmpty { cell.cellCode }

    /** Racks at the SHELVES level, as the add-rack dialog also counts them. */
    private fun currentRacks(dto: TopologyDto): List<TopologyRack> = when {
        // Without lines, racks come from the room via buildRacks or from the section's cells via
        // groupCellsByRack. With rooms and lines, the room's racks are cut down to the selected
        // line. With sections and lines, they are the racks of the section line with the selected
        // name.
        !dto.useLines -> if (dto.useRooms) selectedRoom?.let { DialogUtils.buildRacks(it) }.orEmpty()
            else findSelectedSection(dto)?.let { DialogUtils.groupCellsByRack(it) }.orEmpty()
        dto.useRooms -> lineRacks(selectedLine, selectedRoom, dto)
        else -> findSelectedSection(dto)?.lines?.firstOrNull { it.name == selectedLine }?.racks.orEmpty()
    }

    /** Back goes one level up, and leaves the screen from the top level. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val dto = topology
        // Back leaves the screen when nothing is loaded or when already at the top with no group
        // opened.
        if (dto == null || (level == Level.GROUPS && groupPath.isEmpty())) {
            @Suppress("DEPRECATION") super.onBackPressed()
            return
        }
        if (isGroupMode()) {
            groupPath.removeAt(groupPath.lastIndex)
            selectedTierGroup = null
            items = emptyList()
            // The new level follows the level field of the group now on top. Example: with A
            // (level 1) then B opened, back leaves A on top, which gives LINES when lines are used
            // and SHELVES otherwise; an empty stack gives GROUPS.
            level = when (groupPath.lastOrNull()?.level) {
                null -> Level.GROUPS
                1 -> if (dto.useLines) Level.LINES else Level.SHELVES
                else -> Level.SHELVES
            }
        } else {
            // Flat mode steps CELLS to SHELVES, SHELVES to LINES (or to GROUPS without lines), and
            // LINES to GROUPS. The room or section stays selected.
            level = when (level) {
                Level.CELLS -> Level.SHELVES
                Level.SHELVES -> if (dto.useLines) Level.LINES else Level.GROUPS
                else -> Level.GROUPS
            }
            if (level != Level.CELLS) selectedRack = null
            if (level == Level.GROUPS) selectedLine = null
        }
        render()
    }

    /** A cell tap prints the cell's QR label. */
    fun selectCell(cell: TopologyCell) {
        val data = CellLabelData(cell.cellName, cell.cellCode, cell.cellGuid)
        // The print dialog gets three builders for the same cell data, each taking the value the
        // dialog passes in: a TSPL label, encodeCellLabel, and encodeZpl over buildCellOps.
        PrinterCompat.showPrintDialog(this, { TsplBuilder.buildLabel(data, it) }, { encodeCellLabel(data, it) },
            { encodeZpl(buildCellOps(data), it) }, PrintCellQrCallback(this))
    }

    /** New group of [level] under the group opened last; [group] only prefills the next name. */
    fun showGroupEditor(group: TopologyGroupDto?, level: Int) {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT }
        // A name is suggested from the sibling group names only when a group is given.
        if (group != null) input.setText(suggestLineName(groups.map { it.name }))
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.group_edit_title).setView(input)
            .setPositiveButton(R.string.group_action_save, null).setNegativeButton(android.R.string.cancel, null).show()
        // The positive listener is set after show, so a click does not dismiss the dialog by
        // itself. The listener gets the dialog together with the input and the level.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(TopologyGroupSaveListener(input, this, null, level, dialog))
    }

    /** The cell dialog, prefilled with the place the new cell goes to. */
    fun createCell(rackName: String, roomGuid: String, line: String?, section: String, num: String, groupGuid: String) {
        val dto = topology ?: return
        val v = LayoutInflater.from(this).inflate(R.layout.dialog_cell_edit, null)
        val rooms = ArrayList(dto.rooms.map { it.name to it.guid })
        val roomSpinner = v.findViewById<Spinner>(R.id.cell_room)
        roomSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, rooms.map { it.first })
        // indexOfFirst gives -1 for an unknown room GUID, which coerceAtLeast turns into the first
        // room.
        roomSpinner.setSelection(rooms.indexOfFirst { it.second == roomGuid }.coerceAtLeast(0))
        roomSpinner.isVisible = dto.useRooms
        val lineEdit = v.findViewById<EditText>(R.id.cell_line).apply { setText(line.orEmpty()) }
        val rackEdit = v.findViewById<AutoCompleteTextView>(R.id.cell_rack).apply { setText(rackName) }
        // Rack suggestions are the racks at the current navigation point.
        rackEdit.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, currentRacks(dto).map { it.name }))
        val sectionEdit = v.findViewById<EditText>(R.id.cell_section).apply { setText(section) }
        val cellEdit = v.findViewById<EditText>(R.id.cell_number).apply { setText(num) }
        // Position 0 of both spinners is "not set".
        val typeGuids = ArrayList(dto.cellTypes.map { it.name })
        val typeSpinner = v.findViewById<Spinner>(R.id.cell_type)
        typeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("") + typeGuids)
        // Here the empty entry is a default SizeTypeDto inside sizeTypes, so spinner positions
        // index sizeTypes directly.
        val sizeTypes = ArrayList(listOf(SizeTypeDto()) + dto.sizeTypes)
        val sizeSpinner = v.findViewById<Spinner>(R.id.cell_size)
        sizeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, sizeTypes.map { it.name })
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.topology_cell_prefix).setView(v)
            .setPositiveButton(R.string.ok, null).setNegativeButton(android.R.string.cancel, null).show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SaveCellClickListener(
            cellEdit, this, dto, rooms, roomSpinner, lineEdit, rackEdit, sectionEdit,
            v.findViewById(R.id.cell_level), v.findViewById(R.id.cell_position), typeSpinner, typeGuids,
            sizeSpinner, sizeTypes, v.findViewById(R.id.cell_comment), groupGuid, dialog))
    }

    /** Saves one cell; with [reload] the topology reloads afterwards, keeping navigation. */
    fun saveCell(req: SaveCellRequest, reload: Boolean = true, onSaved: () -> Unit) = saveCell(this, req, !reload, onSaved)

    /** Saves the cells one after another from [index]; after the last one it reloads and runs [onDone]. */
    fun saveCells(requests: List<Pair<SaveCellRequest, String>>, index: Int, onDone: () -> Unit) {
        // An index past the end, including any index into an empty list, runs onDone at once.
        val req = requests.getOrNull(index)?.first ?: return onDone()
        val last = index == requests.lastIndex
        // Each later save is started from the previous save's callback, so the requests never
        // overlap. Example: three requests chain 0, 1, 2, and only the one at index 2 has last
        // true and runs onDone.
        apiClient.createService().saveCell(token(), req).enqueue(SubmitCellCallback(this,
            { if (!last) saveCells(requests, index + 1, onDone) }, {}, { if (last) onDone() }, last))
    }

    fun addCell(cell: TopologyCell) {
        // A new list is built, so a reference to the old list keeps the old cells.
        items = items + cell
    }

    /**
     * added is passed straight through as stayInDialog.
     */
    fun saveSection(req: SaveCellRequest, added: Boolean, callback: () -> Unit) = saveCell(this, req, added, callback)

    fun saveGroup(req: SaveGroupRequest) = saveGroup(this, req)

    companion object {
        val OnAddShelfCallback: () -> Unit = {}

        // The callback's last argument is the inverse of stayInDialog.
        fun saveCell(activity: TopologyActivity, req: SaveCellRequest, stayInDialog: Boolean, onSaved: () -> Unit, ctx: Int = 0) {
            activity.apiClient.createService().saveCell(activity.token(), req)
                .enqueue(SubmitCellCallback(activity, {}, {}, onSaved, !stayInDialog))
        }

        fun saveGroup(activity: TopologyActivity, req: SaveGroupRequest) {
            activity.apiClient.createService().saveGroup(activity.token(), req)
                .enqueue(SubmitGroupCallback(activity, {}, true))
        }

        fun suggestSectionName(names: List<String>) = PrintErrorDialog.suggestRackName(names)

        fun suggestLineName(names: List<String>) = PrintErrorDialog.suggestRackName(names)

        /** Distinct line names of the cells, in the order they come. */
        fun lineNames(cells: List<TopologyCell>) = cells.map { it.line.trim() }.filter { it.isNotEmpty() }.distinct()

        /** The room's racks with only the cells of [line]; racks without such cells are left out. */
        fun racksForLine(line: String?, room: TopologyRoom?, dto: TopologyDto): List<TopologyRack> =
            room?.racks.orEmpty().map { r -> TopologyRack(r.name, r.cellsCount, r.cells.filter { it.line.trim() == line }) }
                .filter { it.cells.isNotEmpty() }

        fun lineRacks(line: String?, room: TopologyRoom?, dto: TopologyDto) = racksForLine(line, room, dto)

        fun lineCells(rack: TopologyRack?, line: String?, room: TopologyRoom?, dto: TopologyDto) =
            racksForLine(line, room, dto).firstOrNull { it.name == rack?.name }?.cells.orEmpty()
    }
}

typealias TopologyShowRoomCallback = RoomSaveCallback

internal typealias TopologyAddSectionCallback = SubmitTierCellsDefault
