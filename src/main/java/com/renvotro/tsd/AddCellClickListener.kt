/*
 * Handles the confirm button of two TopologyActivity dialogs, selected by mode: mode 0 adds a run
 * of cells on one level of the current rack, and mode 1 adds a rack either as a single record or
 * by copying the levels of a template line. Each branch reads the dialog inputs. On empty or
 * invalid input it shows a toast and leaves the dialog open. Otherwise it dismisses the dialog,
 * builds SaveCellRequest objects from the activity's current room, section, rack or group and the
 * dto settings, and passes them to saveCells or saveCell. secondInput and items hold different
 * things in each mode, so each branch casts them back to what its constructor stored.
 */
package com.renvotro.tsd

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.renvotro.tsd.net.SaveCellRequest
import com.renvotro.tsd.net.TopologyCell
import com.renvotro.tsd.net.TopologyDto
import androidx.appcompat.app.AlertDialog as g_2
import util.CellAddress

/** Обработчик кнопок диалогов TopologyActivity: добавление яруса (mode 0) и стеллажа (mode 1). */
class AddCellClickListener private constructor(
    val mode: Int,
    val numberInput: EditText,
    // mode 0: поле количества ячеек; mode 1: список ячеек-образцов
    val secondInput: Any,
    val activity: TopologyActivity,
    val dialog: g_2,
    val dto: TopologyDto,
    // mode 0: ячейки стеллажа; mode 1: список линий
    val items: List<*>
) : View.OnClickListener {

    /**
     * Level dialog: mode 0, with the count field as secondInput and the rack's cells as items.
     */
    constructor(
        numberInput: EditText,
        countInput: EditText,
        activity: TopologyActivity,
        dialog: g_2,
        dto: TopologyDto,
        cells: List<*>
    ) : this(0, numberInput, countInput, activity, dialog, dto, cells)

    /**
     * Rack dialog: mode 1, with the template cells in secondInput and the line list in items, the
     * reverse of their parameter order.
     */
    constructor(
        numberInput: EditText,
        activity: TopologyActivity,
        dialog: g_2,
        dto: TopologyDto,
        lines: List<*>,
        cells: List<*>
    ) : this(1, numberInput, cells, activity, dialog, dto, lines)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val cells = items as List<TopologyCell>
                // The level is trimmed and cut to at most three characters, so "0123" becomes
                // "012".
                val level = numberInput.text.toString().trim().take(3)
                // A blank or non-numeric count becomes 0, which falls to the toast branch below,
                // as does any negative count.
                val count = (secondInput as EditText).text.toString().trim().toIntOrNull() ?: 0
                if (level.isEmpty()) {
                    Toast.makeText(activity, 2131690291, Toast.LENGTH_SHORT).show()
                } else if (count > 0) {
                    dialog.dismiss()
                    // In group mode these destructured values remain the source of section and
                    // rack, and of rackName when there is no current group; outside group mode all
                    // three are overwritten below.
                    var (section, rack, rackName) = activity.currentAddressParts()
                    // Outside group mode the group is null, so groupGuid is empty; in group mode
                    // the group falls back to the first one when none is current.
                    val group = if (activity.isGroupMode()) activity.currentGroup ?: activity.groups.firstOrNull() else null
                    val groupGuid = group?.guid.orEmpty()
                    val zoneGuid = activity.currentRoom?.guid.orEmpty()
                    if (!activity.isGroupMode()) {
                        rack = activity.currentRackCode.orEmpty()
                    }
                    if (activity.isGroupMode()) {
                        activity.currentGroup?.name?.let { rackName = it }
                    } else {
                        rackName = activity.currentRack?.name.orEmpty()
                    }
                    // With rooms the address starts with the room name; without rooms it is
                    // replaced below by the section.
                    var containerName = (if (dto.useRooms) activity.currentRoom?.name else null).orEmpty()
                    if (!activity.isGroupMode()) {
                        section = if (!dto.useRooms) activity.currentSection.orEmpty() else ""
                    }
                    if (!dto.useRooms) {
                        containerName = section
                    }
                    // Следующая позиция после максимальной на этом ярусе
                    val nextNumber = (cells.mapNotNull { c ->
                        if (c.level.trim() == level) c.position.trim().toIntOrNull() else null
                    }.maxOrNull() ?: 0) + 1
                    // Every new cell gets the size type named "Без размера"; if the dto has no
                    // such type, the guid is empty.
                    val bulkSizeTypeGuid = dto.sizeTypes.firstOrNull { it.name == "Без размера" }?.guid.orEmpty()
                    // Numbering continues after the highest numeric position on this level. For
                    // example, positions "1", "3" and "x" give nextNumber 4, so a count of 2
                    // yields "4" and "5". A level with no numeric positions starts at 1.
                    val requests = (0 until count).map { idx ->
                        val number = (idx + nextNumber).toString()
                        // The full address serves both as the request code and as the second
                        // element of the pair.
                        val fullAddress = CellAddress.build(containerName, rack, rackName, level, number)
                        val warehouseGuid = activity.prefs.warehouseGuid
                        val title = activity.getString(2131690270) + " " + fullAddress
                        Pair(
                            SaveCellRequest(
                                "",
                                warehouseGuid,
                                zoneGuid,
                                rackName,
                                title,
                                rack,
                                section,
                                level,
                                number,
                                "Хранение",
                                bulkSizeTypeGuid,
                                code = fullAddress,
                                groupGuid = groupGuid
                            ),
                            fullAddress
                        )
                    }
                    // All requests go in one saveCells call, each paired with its address; the
                    // trailing lambda does nothing.
                    activity.saveCells(requests, 0) { }
                } else {
                    Toast.makeText(activity, 2131690291, Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                val rackNumber = numberInput.text.toString().trim()
                if (rackNumber.isNotEmpty()) {
                    dialog.dismiss()
                    val zoneGuid = activity.currentRoom?.guid.orEmpty()
                    // The current section is used only without rooms; with rooms containerAddress
                    // is empty and the rack address is the bare rack number.
                    val containerAddress = if (!dto.useRooms) activity.currentSection.orEmpty() else ""
                    val rackFullAddress = if (dto.useRooms) rackNumber else CellAddress.build(containerAddress, rackNumber)
                    // Only the first line in the list serves as the template; an empty list leads
                    // to the single-record branch.
                    val firstLine = items.firstOrNull() as String?
                    val levels = if (firstLine != null) {
                        (secondInput as Iterable<TopologyCell>).filter { it.line.trim() == firstLine }
                    } else {
                        emptyList()
                    }
                    if (levels.isEmpty()) {
                        val warehouseGuid = activity.prefs.warehouseGuid
                        val title = activity.getString(2131690289) + " " + rackFullAddress
                        // The single rack record carries the full rack address as code and
                        // "Хранение" as cell type.
                        val rackRequest = SaveCellRequest(
                            "",
                            warehouseGuid,
                            zoneGuid,
                            "",
                            title,
                            rackNumber,
                            containerAddress,
                            cellType = "Хранение",
                            code = rackFullAddress
                        )
                        activity.saveCell(rackRequest) { }
                    } else {
                        // One request is built per template cell in filtered order. Index 0 uses
                        // the rack address itself, and later cells get a two-digit suffix: rack
                        // "5" with rooms gives "5", "5-02", "5-03", and the tenth cell gives
                        // "5-10".
                        levels.forEachIndexed { idx, cell ->
                            val levelNum = "-" + "%02d".format(idx + 1)
                            // Only the first record's title uses the string resource prefix; the
                            // others are titled with their suffixed address.
                            val containerName = if (idx == 0) {
                                activity.getString(2131690289) + " " + rackFullAddress
                            } else {
                                rackFullAddress + levelNum
                            }
                            val warehouseGuid = activity.prefs.warehouseGuid
                            val levelAddress = if (idx == 0) {
                                rackFullAddress
                            } else {
                                rackFullAddress + levelNum
                            }
                            // Missing values come from the template cell. Its section is used when
                            // containerAddress is empty, "Хранение" replaces an empty cell type,
                            // and a bypass order of 0 becomes an empty string.
                            val levelRequest = SaveCellRequest(
                                "",
                                warehouseGuid,
                                zoneGuid,
                                "",
                                containerName,
                                rackNumber,
                                containerAddress.ifEmpty { cell.section },
                                cell.level,
                                cell.position,
                                cell.cellType.ifEmpty { "Хранение" },
                                cell.sizeTypeGuid,
                                if (cell.bypassOrder != 0) cell.bypassOrder.toString() else "",
                                levelAddress
                            )
                            // The second argument is true only for the last template cell.
                            activity.saveCell(levelRequest, idx == levels.lastIndex) { }
                        }
                    }
                } else {
                    Toast.makeText(activity, 2131690291, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
