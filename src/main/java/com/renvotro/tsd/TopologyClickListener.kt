/*
 * Handles a click on one of the topology add buttons: depending on the mode, it opens a dialog to
 * name a new section, room, line, rack or cell, or it creates a cell directly. The mode given at
 * construction picks the branch in onClick. Each branch reads the activity's current topology
 * first and does nothing when it is null. Most branches fill a text field with a suggested name,
 * worked out from the names already present in the current selection, and hand the field, the
 * dialog and the collected context to a separate listener on the OK button.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvotro.tsd.net.TopologyCell
import com.renvotro.tsd.net.TopologyRack
import app.printer.PrintErrorDialog
import app.scan.input.DialogUtils

/**
 * Click handler for the add buttons of [TopologyActivity]; [mode] selects the action.
 */
class TopologyClickListener(
    private val activity: TopologyActivity,
    private val mode: Int,
) : View.OnClickListener {

    /**
     * Modes 0 to 4 each open a dialog or editor; any other value, including negatives, falls
     * through to the last branch, which creates a cell at once without asking.
     */
    override fun onClick(view: View) {
        when (mode) {

            // In group mode this hands off to the group editor with no group and kind 1; otherwise
            // it prompts only when rooms are disabled, so with rooms on and no group mode the
            // click has no effect.
            0 -> {
                val dto = activity.topology ?: return
                if (activity.isGroupMode()) {
                    activity.showGroupEditor(null, 1)
                } else if (!dto.useRooms) {
                    val edit = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }
                    // Blank section names are dropped before the suggestion is computed, so they
                    // never influence the proposed name.
                    edit.setText(TopologyActivity.suggestSectionName(
                        dto.sections.map { it.name }.filter { it.isNotEmpty() }
                    ))
                    MaterialAlertDialogBuilder(activity).apply {
                        setTitle(R.string.settings_room_enter)
                        setView(edit)
                        setPositiveButton(R.string.ok, null)
                        setNegativeButton(android.R.string.cancel, null)
                        // Setting the OK listener after show() replaces the button's default
                        // handler, so tapping OK does not dismiss the dialog by itself;
                        // ActionClickListener2 receives the dialog d for that.
                        show().also { d ->
                            d.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setOnClickListener(
                                    ActionClickListener2(edit, activity, d, 1)
                                )
                        }
                    }
                }
            }

            // Rooms must be enabled; otherwise a long toast is shown and no dialog opens.
            1 -> {
                val dto = activity.topology ?: return
                if (!dto.useRooms) {
                    Toast.makeText(activity, R.string.rooms_not_enabled, Toast.LENGTH_LONG).show()
                    return
                }
                val v = LayoutInflater.from(activity).inflate(R.layout.dialog_section_edit, null)
                val nameEdit = v.findViewById<EditText>(R.id.input_section_name)
                // The checkbox starts checked, so the default choice is preselected when the
                // dialog opens.
                val fireSwitch = v.findViewById<CheckBox>(R.id.switch_section_type).apply { isChecked = true }
                val btnList = v.findViewById<Button>(R.id.btn_select_from_list)
                MaterialAlertDialogBuilder(activity).apply {
                    setTitle(R.string.settings_section_enter)
                    setView(v)
                    // Unlike the other dialogs, this listener goes through the builder, so the
                    // dialog closes after DialogActionListener runs.
                    setPositiveButton(R.string.ok, DialogActionListener(nameEdit, activity, fireSwitch, 10))
                    setNegativeButton(android.R.string.cancel, null)
                    show()
                }
            }

            2 -> {
                val dto = activity.topology ?: return
                // In group mode, line creation is handed to the group editor for the first group
                // (null if there are none) with kind 2.
                if (activity.isGroupMode()) {
                    activity.showGroupEditor(activity.groups.firstOrNull(), 2)
                    return
                }
                val edit = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }
                val existingNames: List<String>
                val existingCells: List<TopologyCell>
                // With rooms, the existing cells are all cells in the selected room's racks and
                // the names come from lineNames; without rooms, they are the selected section's
                // line cells plus its line-rack cells. When nothing is selected, both lists are
                // empty.
                if (dto.useRooms) {
                    existingCells = activity.selectedRoom?.racks?.flatMap { it.cells } ?: emptyList()
                    existingNames = TopologyActivity.lineNames(existingCells)
                } else {
                    val section = activity.findSelectedSection(dto)
                    existingCells = section?.lines?.flatMap { l ->
                        l.cells + l.racks.flatMap { r -> r.cells }
                    } ?: emptyList()
                    existingNames = section?.lines?.map { it.name } ?: emptyList()
                }
                edit.setText(TopologyActivity.suggestLineName(existingNames))
                MaterialAlertDialogBuilder(activity).apply {
                    setTitle(R.string.settings_line_enter)
                    setView(edit)
                    setPositiveButton(R.string.ok, null)
                    setNegativeButton(android.R.string.cancel, null)
                    show().also { d ->
                        d.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(AddCellClickListener(edit, activity, d, dto,
                                existingNames, existingCells))
                    }
                }
            }

            3 -> {
                val dto = activity.topology ?: return
                if (activity.isGroupMode()) {
                    activity.showGroupEditor(activity.groups.firstOrNull(), 3)
                    return
                }
                val edit = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }
                // When lines are off, racks are rebuilt from the selected room or section through
                // DialogUtils; with lines and rooms, they come from lineRacks; otherwise they are
                // the racks of the section line named selectedLine. Each path yields an empty list
                // when its selection is missing.
                val existingRacks: List<TopologyRack> = when {
                    !dto.useLines -> {
                        if (dto.useRooms) activity.selectedRoom?.let { DialogUtils.buildRacks(it) } ?: emptyList()
                        else activity.findSelectedSection(dto)?.let { DialogUtils.groupCellsByRack(it) } ?: emptyList()
                    }
                    dto.useRooms -> TopologyActivity.lineRacks(
                        activity.selectedLine, activity.selectedRoom, dto)
                    else -> activity.findSelectedSection(dto)?.lines
                        ?.firstOrNull { it.name == activity.selectedLine }?.racks ?: emptyList()
                }
                edit.setText(PrintErrorDialog.suggestRackName(existingRacks.map { it.name }))
                MaterialAlertDialogBuilder(activity).apply {
                    setTitle(R.string.settings_rack_enter)
                    setView(edit)
                    setPositiveButton(R.string.ok, null)
                    setNegativeButton(android.R.string.cancel, null)
                    show().also { d ->
                        d.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(SaveItemClickListener(edit, activity, d, dto))
                    }
                }
            }

            // Unlike modes 2 and 3, group mode does not return early here; it only switches the
            // cell source to groupCells.
            4 -> {
                val dto = activity.topology ?: return
                val v = LayoutInflater.from(activity).inflate(R.layout.dialog_cell_add, null)
                val posEdit   = v.findViewById<EditText>(R.id.input_cell_position)
                val countEdit = v.findViewById<EditText>(R.id.input_cell_count)
                val existingCells: List<TopologyCell> = when {
                    activity.isGroupMode() -> activity.groupCells
                    !dto.useLines -> activity.selectedRack?.cells ?: emptyList()
                    dto.useRooms -> TopologyActivity.lineCells(
                        activity.selectedRack, activity.selectedLine, activity.selectedRoom, dto)
                    else -> activity.selectedRack?.cells ?: emptyList()
                }
                // LinkedHashSet removes duplicate trimmed levels while keeping first-seen order,
                // and blank levels are dropped, so lastName works on distinct non-empty values.
                val levels = LinkedHashSet(
                    existingCells.map { it.level.trim() }.filter { it.isNotEmpty() }
                ).toList()
                val currentLevel = PrintErrorDialog.lastName(levels)
                val lastLevel = PrintErrorDialog.lastName(levels)
                val suggestedPos = lastLevel?.let {
                    // The lazy prefix and greedy digit group split off the whole trailing number:
                    // "A12" gives "A" and "12", so the result is "A13", and "L09" becomes "L10". A
                    // number too large for Int parses as 0 and yields prefix plus "1". When there
                    // are no levels, the suggestion is "A".
                    val match = Regex("^(.*?)(\\d+)$").find(it)
                    if (match != null) {
                        val num = (match.groupValues[2].toIntOrNull() ?: 0) + 1
                        "${match.groupValues[1]}$num"
                    } else {
                        // Single letter: A→B, Z→AA, z→aa
                        val ch = it.getOrNull(0)
                        // Digits never reach this branch because the regex already matched them.
                        // For example, 'C' gives "D" and 'q' gives "r", while a longer non-numeric
                        // level such as "AB" or a non-letter like "-" gives "A".
                        if (ch != null && it.length == 1) when (ch) {
                            in 'A'..'Y' -> "${ch + 1}"
                            'Z'         -> "AA"
                            in 'a'..'y' -> "${ch + 1}"
                            'z'         -> "aa"
                            else        -> "A"
                        } else "A"
                    }
                } ?: "A"
                posEdit.setText(suggestedPos)
                // Number of positioned cells already on the current level, at least 1
                var count = 1
                if (currentLevel != null) {
                    // Example: if three cells on level "2" have non-empty positions, the field
                    // shows "3"; if none do, count stays 1.
                    val onLevel = if (currentLevel.isEmpty()) 0
                        else existingCells.count { it.level.trim() == currentLevel && it.position.isNotEmpty() }
                    if (onLevel >= 1) count = onLevel
                }
                countEdit.setText(count.toString())
                MaterialAlertDialogBuilder(activity).apply {
                    setTitle(R.string.settings_cell_enter)
                    setView(v)
                    setPositiveButton(R.string.ok, null)
                    setNegativeButton(android.R.string.cancel, null)
                    show().also { d ->
                        d.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(
                                AddCellClickListener(posEdit, countEdit, activity, d, dto,
                                    existingCells))
                    }
                }
            }

            else -> {
                // This branch adds a cell immediately with no dialog; a null topology still
                // aborts.
                val dto = activity.topology ?: return
                if (activity.isGroupMode()) {
                    val (sectionName, lineName, rackName) = activity.groupPath()
                    val groups = activity.groups
                    // If the selected group has no cells, the first group's cells are used so that
                    // numbering continues from existing data.
                    val allZeroCells = activity.groupCells.ifEmpty {
                        groups.firstOrNull()?.cells ?: emptyList()
                    }
                    // Next number is the highest trimmed numeric position plus one, unpadded:
                    // positions "1", "3" and "x" give "4", and no numeric positions give "1".
                    val nextNum = ((allZeroCells
                        .mapNotNull { it.position.trim().toIntOrNull() }
                        .maxOrNull() ?: 0) + 1).toString()
                    val cardParent = if (activity.isGroupMode())
                        activity.selectedGroup ?: groups.firstOrNull() else null
                    // Group cells get an empty room GUID and are parented to the selected group,
                    // or to the first group, or to an empty GUID when there is none.
                    activity.createCell(rackName, "", lineName, sectionName, nextNum,
                        cardParent?.guid ?: "")
                } else {
                    val room = activity.selectedRoom
                    val roomGuid = room?.guid ?: ""
                    // With rooms enabled the section name is always empty; otherwise it is the
                    // selected section name or empty.
                    val section = if (dto.useRooms) "" else activity.selectedSectionName ?: ""
                    val line  = activity.selectedLine
                    val rack = activity.selectedRack
                    // A rack whose name equals the create_new_placement_path string is treated as
                    // no rack, which leaves rackName empty.
                    val rackName = if (rack != null && rack.name != activity.getString(R.string.create_new_placement_path))
                        activity.selectedRack!!.name else ""
                    // Each case takes the highest numeric position in its cell scope plus one,
                    // zero-padded to two digits: "01" and "07" give "08", an empty scope gives
                    // "01", and 99 gives "100".
                    val num = when {
                        !dto.useLines -> {
                            // Without lines, the scope is the cells of the rack named rackName,
                            // rebuilt from the room or the section the same way as in mode 3.
                            val cells = if (dto.useRooms) activity.selectedRoom?.let { r ->
                                            DialogUtils.buildRacks(r).firstOrNull { it.name == rackName }?.cells
                                        }
                                        else activity.findSelectedSection(dto)?.let { s ->
                                            DialogUtils.groupCellsByRack(s).firstOrNull { it.name == rackName }?.cells
                                        }
                            String.format("%02d", ((cells ?: emptyList()).mapNotNull { it.position.toIntOrNull() }.maxOrNull() ?: 0) + 1)
                        }
                        !dto.useRooms -> {
                            // Without rooms, the section is looked up by name. With a line, the
                            // scope is that line's direct cells when no rack is chosen, or the
                            // named rack's cells otherwise; with no line, it is the section's own
                            // cells.
                            val sectionDto = dto.sections.firstOrNull { it.name == section }
                            val cells = if (!line.isNullOrEmpty()) {
                                if (rackName.isEmpty()) sectionDto?.lines?.firstOrNull { it.name == line }?.cells
                                else sectionDto?.lines?.firstOrNull { it.name == line }
                                    ?.racks?.firstOrNull { it.name == rackName }?.cells
                            } else sectionDto?.cells
                            String.format("%02d", ((cells ?: emptyList()).mapNotNull { it.position.toIntOrNull() }.maxOrNull() ?: 0) + 1)
                        }
                        else -> {
                            val all = activity.selectedRoom?.racks?.flatMap { it.cells } ?: emptyList()
                            // With rooms and lines, the scope is every room cell whose trimmed
                            // line equals selectedLine; rack name is not used to narrow it, and
                            // without a rack only cells that have a position are counted.
                            val cells = if (rackName.isNotEmpty()) all.filter { it.line.trim() == line }
                                        else all.filter { it.line.trim() == line && it.position.isNotEmpty() }
                            String.format("%02d", (cells.mapNotNull { it.position.toIntOrNull() }.maxOrNull() ?: 0) + 1)
                        }
                    }
                    // Non-group cells always get an empty parent GUID and carry the selected
                    // room's GUID, or an empty string when no room is selected.
                    activity.createCell(rackName, roomGuid, line, section, num, "")
                }
            }
        }
    }
}
