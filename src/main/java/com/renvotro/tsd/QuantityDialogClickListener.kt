/*
 * Applies a quantity typed into a dialog to a list of lines held by the activity, in a mode fixed
 * by the constructor used: mode 0 records a counted quantity for CellInventoryActivity, and mode 1
 * a quantity to move for CellTransferActivity. Both paths parse the text and reject bad input with
 * a message. They then look for a line with the same nomenclature, characteristic and series
 * GUIDs, overwrite it if found or append a new one, and refresh the screen last.
 */
package com.renvotro.tsd

import android.content.DialogInterface
import android.widget.EditText
import com.renvotro.tsd.scan.BaseScanActivity2
import util.StringUtils as NumberParser
import util.StringUtils as StringUtils2

class QuantityDialogClickListener private constructor(
    private val mode: Int,
    private val input: EditText,
    private val activity: BaseScanActivity2,
    private val position: Any,
    private val seriesGuid: String,
    private val seriesLabel: String,
    private val maxAvailable: Double
) : DialogInterface.OnClickListener {
    /**
     * Inventory constructor. It fixes mode 0, so activity and position are later cast back to
     * these types.
     */
    constructor(
        input: EditText,
        activity: CellInventoryActivity,
        position: CellInventoryActivity.CountPosition,
        seriesGuid: String,
        seriesLabel: String,
        maxAvailable: Double
    ) : this(0, input, activity, position, seriesGuid, seriesLabel, maxAvailable)

    /**
     * Transfer constructor. It takes maxAvailable before position, unlike the inventory one, and
     * fixes mode 1.
     */
    constructor(
        input: EditText,
        activity: CellTransferActivity,
        maxAvailable: Double,
        position: CellTransferActivity.SourcePosition,
        seriesGuid: String,
        seriesLabel: String
    ) : this(1, input, activity, position, seriesGuid, seriesLabel, maxAvailable)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                val inventoryActivity = activity as CellInventoryActivity
                val countPosition = position as CellInventoryActivity.CountPosition
                // Commas become dots before parsing, so input written as 2,5 is passed on as 2.5.
                val parsed = NumberParser.toDoubleOrNull(
                    StringUtils2.replace(input.text.toString(), ",", ".")
                )
                // Zero passes, so a cell can be counted as empty, and this mode has no upper bound
                // against maxAvailable. On failure no line is changed and the list is not
                // refreshed.
                if (parsed == null || parsed < 0.0) {
                    inventoryActivity.showMessage(inventoryActivity.getString(R.string.scan_invalid_qty))
                } else {
                    var counted = parsed
                    var existing: CellInventoryActivity.CountedLine? = null
                    // Only the first line matching all three GUIDs is used. A repeat entry for the
                    // same series replaces the earlier count instead of adding to it.
                    for (line in inventoryActivity.countedLines) {
                        if (line.nomenclatureGuid == countPosition.nomenclatureGuid && line.characteristicGuid == countPosition.characteristicGuid && line.seriesGuid == seriesGuid) {
                            existing = line
                            break
                        }
                    }
                    if (existing != null) {
                        existing.counted = counted
                        // accounted is updated too, so it follows the latest maxAvailable given to
                        // this dialog.
                        existing.accounted = maxAvailable
                    } else {
                        inventoryActivity.countedLines.add(
                            CellInventoryActivity.CountedLine(
                                countPosition.nomenclatureGuid,
                                countPosition.characteristicGuid,
                                countPosition.name,
                                countPosition.characteristic,
                                seriesGuid,
                                seriesLabel,
                                maxAvailable,
                                counted
                            )
                        )
                    }
                    inventoryActivity.refreshList()
                }
            }
            else -> {
                val transferActivity = activity as CellTransferActivity
                val sourcePosition = position as CellTransferActivity.SourcePosition
                val parsed = NumberParser.toDoubleOrNull(
                    StringUtils2.replace(input.text.toString(), ",", ".")
                )
                // Unlike the inventory branch, zero is rejected here.
                if (parsed == null || parsed <= 0.0) {
                    transferActivity.showMessage(transferActivity.getString(R.string.scan_invalid_qty))
                } else if (parsed > maxAvailable + 1.0E-6) {
                    transferActivity.showMessage(transferActivity.getString(R.string.cell_transfer_quantity_exceeds, CellTransferActivity.formatQty(maxAvailable)))
                } else {
                    var selected = parsed
                    var existing: CellTransferActivity.SelectedLine? = null
                    for (line in transferActivity.selectedLines) {
                        if (line.nomenclatureGuid == sourcePosition.nomenclatureGuid && line.characteristicGuid == sourcePosition.characteristicGuid && line.seriesGuid == seriesGuid) {
                            existing = line
                            break
                        }
                    }
                    if (existing != null) {
                        // Picking the same series again replaces the quantity rather than summing
                        // it. Each line therefore stays within the limit checked above.
                        existing.quantity = selected
                        existing.maxAvailable = maxAvailable
                    } else {
                        transferActivity.selectedLines.add(
                            CellTransferActivity.SelectedLine(
                                sourcePosition.nomenclatureGuid,
                                sourcePosition.characteristicGuid,
                                sourcePosition.name,
                                sourcePosition.characteristic,
                                seriesGuid,
                                seriesLabel,
                                maxAvailable,
                                selected
                            )
                        )
                    }
                    transferActivity.refreshAdapter()
                }
            }
        }
    }
}
